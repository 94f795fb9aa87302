/*
 * Exchanges APDU commands with an NFC card over android.nfc.tech.IsoDep and parses the hex replies
 * into value objects. Every transceive path ends in transceiveHex or transceiveRaw, which wrap the
 * reply in NfcResponse so its last four hex characters become the status word, with text from
 * statusMessage. I/O failures are not thrown but come back as an NfcResponse with code "9999". The
 * parse methods demand an exact hex length, throw a plain Exception otherwise, and slice fixed
 * offsets into FltCard, LoadInit or a text summary.
 */
package com.bs.flt.activity.b;

import android.nfc.tech.IsoDep;

import com.bs.flt.payment.HexUtils;

import java.io.IOException;
import java.math.BigDecimal;

public class IsoDepCommands {
    public static final String EMPTY_DATA = "";
    public static final String EMPTY_HEADER = "";
    private static final String KEY_A = "";
    private static final String KEY_B = "";
    private static final String KEY_C = "";
    private static final String KEY_D = "";
    private static final String KEY_E = "";

    protected static final int LENGTH_PREFIX = 21;
    protected static final int LENGTH_SUFFIX = 24;

    public static final byte[] SELECT_APP = new byte[]{0x3F, 0x00};
    public static final byte[] SELECT_FILE = new byte[]{0x3F, 0x01};

    public static final byte[] EMPTY_APDU = new byte[]{};
    public static final byte[] EMPTY_RESPONSE = new byte[]{};

    public static NfcResponse readBinary(IsoDep isoDep, int sizeHint) {
        return transceiveRaw(isoDep, new byte[]{});
    }

    public static NfcResponse transceiveFormatted(IsoDep isoDep, byte[] data) {
        return transceiveHex(isoDep, String.format("", HexUtils.intToHex(data.length), HexUtils.bytesToHex(data)));
    }

    public static NfcResponse transceiveFormattedAlt(IsoDep isoDep, byte[] data) {
        return transceiveHex(isoDep, String.format("", HexUtils.intToHex(data.length), HexUtils.bytesToHex(data)));
    }

    public static NfcResponse readDefault(IsoDep isoDep) {
        return transceiveHex(isoDep, "");
    }

    public static NfcResponse readEmpty(IsoDep isoDep) {
        return transceiveRaw(isoDep, new byte[]{});
    }

    public static NfcResponse chargeAmount(IsoDep isoDep, int recordIndex) {
        String data = String.format("", recordIndex, "000000000000");
        System.out.println("" + data);
        return transceiveHex(isoDep, data);
    }

    public static NfcResponse sendCommand(IsoDep isoDep, String header, String param, String data) {
        return transceiveHex(isoDep, String.format("", header, param, data));
    }

    public static NfcResponse selectRecord(IsoDep isoDep, int recordIndex) {
        return transceiveHex(isoDep, String.format("", recordIndex));
    }

    /**
     * Hex text is turned into bytes, sent with IsoDep.transceive, and the reply is turned back
     * into hex for NfcResponse; the reply must hold at least two bytes (four hex characters) or
     * the NfcResponse constructor's substring throws, and only IOException is caught here.
     */
    private static NfcResponse transceiveHex(IsoDep isoDep, String hexString) {
        NfcResponse resp;
        try {
            resp = new NfcResponse(HexUtils.bytesToHex(isoDep.transceive(HexUtils.hexToBytes(hexString))));

        }catch(IOException e) {
            // 温馨提示，“9999” 此错误码不是标准码，一般是异常
            resp = new NfcResponse("9999", "");
        }
        return resp;
    }

    /**
     * Same as transceiveHex but sends the given bytes without any hex conversion.
     */
    private static NfcResponse transceiveRaw(IsoDep isoDep, byte[] payload) {
        NfcResponse resp;
        try {
            resp = new NfcResponse(HexUtils.bytesToHex(isoDep.transceive(payload)));
        }catch(IOException e) {
            // 温馨提示，“9999” 此错误码不是标准码，一般是异常
            resp = new NfcResponse("9999", "");
        }
        return resp;
    }

    /**
     * APDU文件尾部返回状态码解析
     * @param state 返回状态码
     * @return 状态码解析
     */
    public static String statusMessage(String state) {
        String result = "";
        // Only a four-character status is parsed; null, empty or other lengths return result
        // unchanged, and four non-hex characters make parseInt throw NumberFormatException to the
        // caller.
        if (state != null && !"".equals(state) && state.length() == 4) {
            // 取得状态码
            int status = Integer.parseInt(state, 16);
            // 状态码状态值
            int sw1 = Integer.parseInt(state.substring(0, 2), 16);

            // SW1 is tested before the full word, so any status whose first byte is decimal 97, 99
            // or 108 (hex 61, 63, 6C) gets its family text whatever SW2 is; for example "6310"
            // gives sw1 99 and never reaches the switch.
            if(sw1 == 97) {
                result = "";
            } else if(sw1 == 99) {
                result = "";
            } else if(sw1 == 108) {
                result = "";
            } else {
                // Exact status words; the case labels are decimal with the hex word in each
                // comment, e.g. hex 9000 is 36864.
                switch (status) {
                    case 25217: // 6201
                        result = "";
                        break;

                    case 25219: // 6203
                        result = "";
                        break;

                    case 25600: // 6400
                        result = "";
                        break;

                    case 25985: // 6581
                        result = "";
                        break;

                    case 26368: // 6700
                        result = "";
                        break;

                    case 26880: // 6900
                        result = "";
                        break;

                    case 26881: // 6901
                        result = "";
                        break;

                    case 27009: // 6981
                        result = "";
                        break;

                    case 27010: // 6982
                        result = "";
                        break;

                    case 27011: // 6983
                        result = "";
                        break;

                    case 27013: // 6985
                        result = "";
                        break;

                    case 27015: // 6987
                        result = "";
                        break;

                    case 27016: // 6988
                        result = "";
                        break;

                    case 27264: // 6A80
                        result = "";
                        break;

                    case 27265: // 6A81
                        result = "";
                        break;

                    case 27266: // 6A82
                        result = "";
                        break;

                    case 27267: // 6A83
                        result = "";
                        break;

                    case 27268: // 6A84
                        result = "";
                        break;

                    case 27270: // 6A86
                        result = "";
                        break;

                    case 27392: // 6B00
                        result = "";
                        break;

                    case 28160: // 6E00
                        result = "";
                        break;

                    case 28416: // 6F00
                        result = "";
                        break;

                    case 36864: // 9000
                        result = "";
                        break;

                    case 37634: // 9302
                        result = "";
                        break;

                    case 37635: // 9303
                        result = "";
                        break;

                    case 37889: // 9401
                        result = "";
                        break;

                    case 37891: // 9403
                        result = "";
                        break;

                    case 37894: // 9406
                        result = "";
                        break;

                    // Any status word not listed leaves result as initialised.
                    default:
                        break;
                }
            }
        }

        return result;
    }

    /**
     * Requires exactly eight hex characters and scales by 100, e.g. "000003E8" gives 1000 and
     * returns 10, "0000000A" returns 0.1; values above 7FFFFFFF overflow the signed parseInt and
     * throw NumberFormatException, and a null argument throws NullPointerException.
     */
    public static BigDecimal parseAmount(String amount) throws Exception {
        if(amount.length() != 8)
            throw new Exception("");

        return new BigDecimal(Integer.parseInt(amount, 16)).divide(new BigDecimal(100));
    }

    /**
     * Requires exactly 60 characters; the issuer id is characters 0–8 and the card number
     * characters 21–40 (19 characters), while characters 8–21 and 40–60 are ignored.
     */
    public static FltCard parseCardInfo(String cardInfo) throws Exception {
        FltCard card = new FltCard();
        if(cardInfo.length() != 60)
            throw new Exception("");

        String issueId = cardInfo.substring(0, 8);
        String cardNo = cardInfo.substring(21, 40);
        card.setCardNo(cardNo);
        card.setIssuerId(issueId);
        return card;
    }

    /**
     * Requires exactly 46 characters and reads characters 18–32 as the result field that selects a
     * branch.
     */
    public static String parseTradeResult(String tradeResult) throws Exception {
        StringBuilder builder = new StringBuilder();
        if(tradeResult.length() != 46)
            throw new Exception("");

        String result = tradeResult.substring(18, 32);
        if("".equals(result)) {
            builder.append("" + tradeResult.substring(32));
            // The amount is characters 4–18 read as hex and divided by 100 as in parseAmount; the
            // text appended before it is the tail from character 32 to the end.
            String amount = tradeResult.substring(4, 18);
            builder.append("" + new BigDecimal(Integer.parseInt(amount, 16)).divide(new BigDecimal(100)));
        }else if("".equals(result)) {
            builder.append("" + tradeResult.substring(32));
            String amount = tradeResult.substring(4, 18);
            builder.append("" + new BigDecimal(Integer.parseInt(amount, 16)).divide(new BigDecimal(100)));
        }

        return builder.toString();
    }

    /**
     * Requires exactly 32 hex characters laid out as pre-balance 0–8, transaction number 8–12, two
     * single-byte fields 12–14 and 14–16, random 16–24 and MAC1 24–32.
     */
    public static LoadInit parseLoadInit(String loadInitResult) throws Exception {

        if(loadInitResult.length() != 32)
            throw new Exception("");

        String preBalance, rnd, transNum, mac1;
        String credentialNumber, authTag;
        preBalance = loadInitResult.substring(0, 8);
        transNum = loadInitResult.substring(8, 12);
        credentialNumber = loadInitResult.substring(12, 14);
        authTag = loadInitResult.substring(14, 16);
        rnd = loadInitResult.substring(16, 24);
        mac1 = loadInitResult.substring(24, 32);

        LoadInit loadInit = new LoadInit();
        // Stored as the raw hex value without the division by 100 that parseAmount applies, e.g.
        // "000003E8" gives 1000; the transaction number is four hex characters, so it ranges
        // 0–65535.
        loadInit.setPreBalance(Integer.parseInt(preBalance, 16));
        loadInit.setSerialNum(Integer.parseInt(transNum, 16));
        loadInit.setRnd(rnd);
        loadInit.setMac1(mac1);

        return loadInit;
    }
}
