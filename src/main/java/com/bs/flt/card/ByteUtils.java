/*
 * Static helpers that convert between byte arrays and hex strings, shorts, ints and booleans. Hex
 * output is lowercase except in bytesRangeToHex, which upper-cases it. Shorts are packed
 * big-endian, but ints are packed little-endian.
 */
package com.bs.flt.card;

/**
 * Simple framework for general Byte manipulation.
 */
public class ByteUtils {

    /**
     * Convert a byte[] to hex string.<br>
     * 
     * @param src The byte[] to parse.
     * @return The hex string, or null if src is null or empty.
     */
    public static String bytesToHex(byte[] src) {

        StringBuilder sb = new StringBuilder("");

        if ((src != null) && (src.length > 0)) {
            for (int i = 0; i < src.length; i++) {
                // Masking with 255 maps the signed byte to 0..255, so -1 gives "ff"; single digits
                // are zero-padded, so 5 gives "05".
                String head = Integer.toHexString(src[i] & 255);
                if (head.length() < 2) {
                    sb.append(0);
                }
                sb.append(head);
            }

            return sb.toString();
        }

        return null;
    }

    /**
     * Returns the decimal form of String.hashCode, for example "a" gives "97"; a null string
     * throws.
     */
    public static String hashCodeToString(String string){
    	return String.valueOf(string.hashCode());
    }

    /**
     * Big-endian: 0x1234 gives {0x12, 0x34}; a null Short throws on unboxing.
     */
    public static byte[] shortToBytes(Short value){
    	byte[] bufer=new byte[2];
    	bufer[0] =(byte)(value >> 8);
    	bufer[1] =(byte)(value & 0x00FF);
    	return bufer;
    }
    
    public static short bytesToShort(byte[] buf) {
    	// The high byte is sign-extended and then shifted; the low byte is masked so its sign bits
    	// can't overwrite it: {0x12, 0xFF} gives 0x12FF.
    	short  v=(short) buf[0];
    	v<<=8;
    	v|=(short)buf[1]&0x00FF;
    	return v;
    }
    
    /**
     * Little-endian, unlike shortToBytes: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
     */
    public static byte[] intToBytes(int value) {
    	byte[] src = new byte[4];
    	src[3] =  (byte) ((value>>24) & 0xFF);
    	src[2] =  (byte) ((value>>16) & 0xFF);
    	src[1] =  (byte) ((value>>8)  & 0xFF);
    	src[0] =  (byte) (value & 0xFF);     
    	return src;
    }
   
    /**
     * Inverse of intToBytes; reads exactly indices 0 to 3, so the array needs at least four bytes.
     */
    public static int bytesToInt(byte[] src) {
    	return (((int)src[3] & 0xff) << 24) |
    	        (((int)src[2] & 0xff) << 16) |
    	        (((int)src[1] & 0xff) << 8) |
    	        (((int)src[0] & 0xff) << 0); 
    }
    
    public static byte[] booleanToBytes(boolean value) {
    	byte[] bufer = new byte[1];
    	if(value) {
    		bufer[0] = (byte) 1;
    	} else {
    		bufer[0] = (byte) 0;
    	}
    	return bufer;
    }
   
    /**
     * Any non-zero first byte counts as true; an empty array throws.
     */
    public static boolean bytesToBoolean(byte[] value) {
    	if(value[0] == 0) {
    		return false;
    	} else {
    		return true;
    	}
    }

    /**
     * The range isn't bounds-checked, so going past the array throws; a length of 0 on a non-empty
     * array returns "".
     */
    public static String bytesRangeToHex(byte[] src, int fromIndex, int length) {

        StringBuilder sb = new StringBuilder("");

        if ((src != null) && (src.length > 0)) {
            for (int i = fromIndex; i < (fromIndex + length); i++) {
                String head = Integer.toHexString(src[i] & 255);
                if (head.length() < 2) {
                    sb.append(0);
                }
                sb.append(head);
            }

            return sb.toString().toUpperCase();
        }

        return null;
    }
    
    
    /**
     * Characters aren't validated here (isHexString does that); "0aFF" gives {0x0A, (byte)0xFF},
     * an odd length throws, and null throws.
     */
    public static byte[] hexToBytes (String input_hex) throws IllegalArgumentException {
        int len = input_hex.length();
 
        if(len % 2 ==1){
            throw new IllegalArgumentException("Hex string must have even number of characters");
        }

        byte[] out = new byte[len/2];
        for (int i = 0; i < len; i+=2) {
            out[i/2] = (byte) ((Character.digit(input_hex.charAt(i), 16) << 4)
                                 +Character.digit(input_hex.charAt(i+1), 16));
        }
        return out;
    }
    
    /**
     * Accepts even-length strings of 0-9, a-f and A-F; an empty string passes, because its length
     * 0 is even and the loop never runs.
     */
    public static boolean isHexString(String input_hex){
        
    	boolean retJudge = true;
        int len = 0;
        
        if(input_hex != null){
            len = input_hex.length();
        } else{
            return false;
        }
         
         if(len % 2 == 0){
        for (int i = 0; i < input_hex.length(); i++){
            
            if( ((input_hex.charAt(i) >= '0') && (input_hex.charAt(i) <= '9')) || 
                ((input_hex.charAt(i) >= 'a') && (input_hex.charAt(i) <= 'f')) ||
                ((input_hex.charAt(i) >= 'A') && (input_hex.charAt(i) <= 'F')) ){
            retJudge = true;
        } else{
        return false;
            }
        }
        
        return retJudge;
        } else{
            return false;
        }
    }
    
 
/**
 * Same big-endian read as bytesToShort, but starting at index; index and index+1 must both be in
 * range.
 */
public static short bytesToShortAt(byte[] src, short index) {
	    short s = (short) src[index];
	    s <<=8;
	    s |= src[index+1] & 0xFF;
	    return s;
	}

/**
 * Hexes the first posPrefix bytes in lowercase and returns null when posPrefix is 0 or less,
 * whereas bytesRangeToHex returns "" for length 0.
 */
public static String bytesPrefixToHex(byte[] src, int posPrefix) {

    StringBuilder sb = new StringBuilder("");

    if ((src != null) && (posPrefix > 0)) {
        for (int i = 0; i < posPrefix; i++) {
            String head = Integer.toHexString(src[i] & 255);
            if (head.length() < 2) {
                sb.append(0);
            }
            sb.append(head);
        }

        return sb.toString();
    }

    return null;
}
}
