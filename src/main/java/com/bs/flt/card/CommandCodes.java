/*
 * Integer command codes in the range 0x1001 to 0x1015, plus a zero value for no command, an end
 * marker and a mask for the high byte.
 */
package com.bs.flt.card;

public interface CommandCodes {
    public static final int CMD_NONE = 0x0000;  
    /**
     * Sits one above CMD_NOTIFY, the highest defined code, so every defined code c satisfies
     * CMD_CONNECT <= c < CMD_LAST.
     */
    public static final int CMD_LAST = 0x1016;
    
    public static final int CMD_CONNECT = 0x1001;      
    public static final int CMD_DISCONNECT = 0x1002;
    public static final int CMD_SEND = 0x1003;
    public static final int CMD_RECEIVE = 0x1004;   
    public static final int CMD_RESET = 0x1005;    
    public static final int CMD_STATUS = 0x1006;
    public static final int CMD_VERSION = 0x1007;

    public static final int CMD_LOAD = 0x1008;
    public static final int CMD_UNLOAD = 0x1009;
    public static final int CMD_ENCRYPT = 0x100A;
    public static final int CMD_DECRYPT = 0x100B;
    public static final int CMD_SIGN = 0x100C;
    public static final int CMD_VERIFY = 0x100D;
    public static final int CMD_GENERATE = 0x100E;
    public static final int CMD_IMPORT = 0x100F;
    public static final int CMD_EXPORT = 0x1010;
    public static final int CMD_QUERY = 0x1011;
    public static final int CMD_CANCEL = 0x1012;
    public static final int CMD_LOCK = 0x1013;
    public static final int CMD_UNLOCK = 0x1014;

    public static final int CMD_NOTIFY = 0x1015;
    

    // Command type mask
    public static final int CMD_MASK_FF00 = 0xFF00;
    
}
