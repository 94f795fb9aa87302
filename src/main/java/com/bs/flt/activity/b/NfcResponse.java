/*
 * Splits a hex APDU reply into payload data and the trailing status word, looks up the status
 * text, and decides success from the status alone.
 */
package com.bs.flt.activity.b;

public class NfcResponse {
    private String code;
    private String msg;
    private String data;

    /**
     * Used for transport failures such as the "9999" case in IsoDepCommands; data stays null here.
     */
    public NfcResponse(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public NfcResponse(String str) {
        // The last four hex characters are the status, e.g. "6F0A9000" gives code "9000" and data
        // "6F0A"; a string shorter than four characters throws StringIndexOutOfBoundsException.
        code = str.substring(str.length() - 4);
        msg = IsoDepCommands.statusMessage(code);
        data = str.substring(0, str.length() - 4);
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }

    public boolean isSuccess() {
        // Success is 9000 or any status beginning with 61, e.g. "6110" is true and "6A82" is
        // false; a null code from the two-argument constructor would throw here.
        return "9000".equals(code) || code.indexOf("61") == 0;
    }

    @Override
    public String toString() {
        return "NFCResp{" +
                "code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                ", data='" + data + '\'' +
                "}\n";
    }
}
