package com.bs.flt.activity.a;

import android.app.Activity;

import com.bs.flt.BsApplication;
import com.bs.flt.payment.HexUtils;
import com.welrator.bsitblesdk.ErrorCallback;
import com.welrator.bsitblesdk.ResponseCallback;

public class CardCallbacks {
    public static final String PREFIX = "", SUFFIX = "", SEPARATOR = "", DEFAULT_AMOUNT = "000000000000";
    public static final int DEFAULT_CODE = 0;

    public static void initCard(final Activity activity, int code, String sendType, final CardResultListener listener) {
        try {
            BsApplication.bleManager.sendCode(code, sendType, new ResponseCallback() {
                @Override
                public void onSuccess(final String s) {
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
            e.printStackTrace();
            listener.onInitResult(-1, null);
        }
    }

    public static void readCard(final Activity activity, String apdu, String sendType, final CardResultListener listener) {
        try {
            BsApplication.bleManager.sendApdu(apdu, sendType, new ErrorCallback() {
                @Override
                public void onSuccess(final String s) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReadResult(s);
                        }
                    });
                }

                @Override
                public void onError(final int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReadResult(code, msg);
                        }
                    });
                }
            });
        }catch(Exception e) {
            e.printStackTrace();
            listener.onReadResult(-1, null);
        }
    }

    public static void loadCard(final Activity activity, String apdu, final String sendType, final CardResultListener listener) {
        try {
            BsApplication.bleManager.sendApdu(apdu, sendType, new ErrorCallback() {
                @Override
                public void onSuccess(final String s) {
                    // the first command succeeded, so send the follow-up command
                    String cmd = "";
                    cmd += PREFIX;
                    cmd += HexUtils.bytesToHex(new byte[]{(byte)0x95});
                    cmd += "0000";
                    cmd += SUFFIX;
                    debitCard(activity, cmd, sendType, listener);
                }

                @Override
                public void onError(final int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadResult(code, msg);
                        }
                    });
                }
            });
        }catch(Exception e) {
            e.printStackTrace();
            listener.onLoadResult(-1, null);
        }
    }

    public static void debitCard(final Activity activity, String apdu, String sendType, final CardResultListener listener) {
        try {
            BsApplication.bleManager.sendApdu(apdu, sendType, new ErrorCallback() {
                @Override
                public void onSuccess(final String s) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadResult(s);
                        }
                    });
                }

                @Override
                public void onError(final int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadResult(code, msg);
                        }
                    });
                }
            });
        }catch(Exception e) {
            e.printStackTrace();
            listener.onLoadResult(-1, null);
        }
    }

    public static void creditCard(final Activity activity, String apdu, String sendType, final CardResultListener listener) {
        try {
            BsApplication.bleManager.sendApdu(apdu, sendType, new ErrorCallback() {
                @Override
                public void onSuccess(final String s) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDebitResult(s);
                        }
                    });
                }

                @Override
                public void onError(final int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDebitResult(code, msg);
                        }
                    });
                }
            });
        }catch(Exception e) {
            e.printStackTrace();
            listener.onDebitResult(-1, null);
        }
    }

    public static void queryBalance(final Activity activity, String apdu, String sendType, final CardResultListener listener) {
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

    public static void notifyCard(String sendType, int balance) {
        try {
            BsApplication.bleManager.sendValue(sendType, balance, null);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
