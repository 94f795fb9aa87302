/*
 * Bridges card operations to the Bluetooth manager held in BsApplication: each static method sends
 * one code or APDU through BsApplication.bleManager and hands the outcome to a CardResultListener.
 * Success and error callbacks are reposted with activity.runOnUiThread, so listener methods run on
 * the UI thread and may touch views. If the send call itself throws, the listener gets code -1 and
 * a null message at once, on the calling thread. readCardInfo is a two-step chain: the success of
 * its first APDU triggers readCardFile, and that second response is what reaches onCardInfoResult.
 * notifyCard reports nothing back.
 */
package com.bs.flt.activity.a;

import android.app.Activity;

import com.bs.flt.BsApplication;
import com.bs.flt.payment.HexUtils;
import com.welrator.bsitblesdk.ErrorCallback;
import com.welrator.bsitblesdk.ResponseCallback;

public class CardCallbacks {
    /**
     * DEFAULT_AMOUNT is twelve zero characters, the same literal that chargeAmount in
     * IsoDepCommands passes to its format call; PREFIX and SUFFIX wrap the follow-up command built
     * in readCardInfo.
     */
    public static final String PREFIX = "", SUFFIX = "", SEPARATOR = "", DEFAULT_AMOUNT = "000000000000";
    public static final int DEFAULT_CODE = 0;

    /**
     * Unlike the other steps, this one uses sendCode with an int code and a ResponseCallback
     * instead of sendApdu; the success string goes to onInitResult(String) unchanged.
     */
    public static void initCard(final Activity activity, int code, String sendType, final CardResultListener listener) {
        try {
            BsApplication.bleManager.sendCode(code, sendType, new ResponseCallback() {
                @Override
                public void onSuccess(final String s) {
                    // Reposting makes the listener run on the UI thread whichever thread
                    // bleManager uses to call back.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onInitResult(s);
                        }
                    });
                }

                @Override
                public void onError(final int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onInitResult(code, msg);
                        }
                    });
                }
            });
        }catch(Exception e) {
            // Only synchronous failures of the send call land here; the listener is called
            // directly on the caller's thread with -1 and a null message, so implementations must
            // accept a null errMsg.
            e.printStackTrace();
            listener.onInitResult(-1, null);
        }
    }

    /**
     * Passes the caller's APDU and sendType through untouched and delivers the raw reply to
     * onSelectResult.
     */
    public static void selectApplication(final Activity activity, String apdu, String sendType, final CardResultListener listener) {
        try {
            BsApplication.bleManager.sendApdu(apdu, sendType, new ErrorCallback() {
                @Override
                public void onSuccess(final String s) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSelectResult(s);
                        }
                    });
                }

                @Override
                public void onError(final int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSelectResult(code, msg);
                        }
                    });
                }
            });
        }catch(Exception e) {
            e.printStackTrace();
            listener.onSelectResult(-1, null);
        }
    }

    /**
     * Both the first APDU and the follow-up command built on its success report through
     * onCardInfoResult, so the listener sees only the second reply on success and cannot tell from
     * the error overload which of the two steps failed.
     */
    public static void readCardInfo(final Activity activity, String apdu, final String sendType, final CardResultListener listener) {
        try {
            BsApplication.bleManager.sendApdu(apdu, sendType, new ErrorCallback() {
                @Override
                public void onSuccess(final String s) {
                    // the first command succeeded, so send the follow-up command
                    String cmd = "";
                    // The first reply s is discarded; the follow-up is the concatenation of
                    // PREFIX, the hex text of the single byte 0x95, the literal "0000" and SUFFIX.
                    cmd += PREFIX;
                    cmd += HexUtils.bytesToHex(new byte[]{(byte)0x95});
                    cmd += "0000";
                    cmd += SUFFIX;
                    // This runs on whatever thread bleManager used for onSuccess, not on the UI
                    // thread; readCardFile reposts its own results, but if its send call throws,
                    // its catch invokes the listener on this callback thread.
                    readCardFile(activity, cmd, sendType, listener);
                }

                @Override
                public void onError(final int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCardInfoResult(code, msg);
                        }
                    });
                }
            });
        }catch(Exception e) {
            e.printStackTrace();
            listener.onCardInfoResult(-1, null);
        }
    }

    /**
     * Public, so it can also be called on its own; readCardInfo relies on it for the second step
     * of its chain.
     */
    public static void readCardFile(final Activity activity, String apdu, String sendType, final CardResultListener listener) {
        try {
            BsApplication.bleManager.sendApdu(apdu, sendType, new ErrorCallback() {
                @Override
                public void onSuccess(final String s) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCardInfoResult(s);
                        }
                    });
                }

                @Override
                public void onError(final int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCardInfoResult(code, msg);
                        }
                    });
                }
            });
        }catch(Exception e) {
            e.printStackTrace();
            listener.onCardInfoResult(-1, null);
        }
    }

    /**
     * Same pattern as selectApplication, routed to the onInitializeForLoadResult pair.
     */
    public static void initializeForLoad(final Activity activity, String apdu, String sendType, final CardResultListener listener) {
        try {
            BsApplication.bleManager.sendApdu(apdu, sendType, new ErrorCallback() {
                @Override
                public void onSuccess(final String s) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onInitializeForLoadResult(s);
                        }
                    });
                }

                @Override
                public void onError(final int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onInitializeForLoadResult(code, msg);
                        }
                    });
                }
            });
        }catch(Exception e) {
            e.printStackTrace();
            listener.onInitializeForLoadResult(-1, null);
        }
    }

    /**
     * Same pattern again, routed to the onCreditResult pair.
     */
    public static void creditForLoad(final Activity activity, String apdu, String sendType, final CardResultListener listener) {
        try {
            BsApplication.bleManager.sendApdu(apdu, sendType, new ErrorCallback() {
                @Override
                public void onSuccess(final String s) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCreditResult(s);
                        }
                    });
                }

                @Override
                public void onError(final int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCreditResult(code, msg);
                        }
                    });
                }
            });
        }catch(Exception e) {
            e.printStackTrace();
            listener.onCreditResult(-1, null);
        }
    }

    /**
     * The callback is null, so the outcome is never reported; a throwing send is only printed and
     * the caller cannot detect it.
     */
    public static void notifyCard(String sendType, int balance) {
        try {
            BsApplication.bleManager.sendValue(sendType, balance, null);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
