package com.bs.flt.activity.open;

/**
 * H5支付请求监听
 */
public interface AppPayListener {

    /**
     * [支付宝APP支付]
     * @param payUrl Base64编码的订单信息
     */
    void payByAlipay(String payUrl);

    /**
     * [微信APP支付]
     * @param payUrl 微信请求串
     */
    void payByWechat(String payUrl);

    /**
     * [银联APP支付]
     * @param payUrl 银联请求串
     */
    void payByUnionpay(String payUrl);
}
