/*
 * Serves both as the order request that PayUtil turns into JSON and as the parsed proxy reply.
 * Gson leaves any field absent from the JSON as null, so code and data stay null in a request, and
 * the request fields stay null in a reply.
 */
package com.galravio.mgamesdk.model;

/**
 * 下单请求,也用来读取代理服务器的返回(code, data)
 */
public class CreateOrderlModel {
    public String orderId;
    public String mobile;
    public String appkey;
    public String carrierType;
    public String appid;
    public String devId;
    public String notifyUrl;
    public String productId;
    public String platformName;
    public String productName;
    public String channelId;
    public String passData;
    public String imei;
    public String imsi;
    public String ext;

    /** 返回码,200 表示成功(数字或字符串都可读成 "200") */
    public String code;
    public Data data;

    /**
     * Reply payload: PayUtil reads prepayid when the request's ext is "wx" and payUrl otherwise.
     */
    public static class Data {
        public String alipayChannel;
        public String wxpayChannel;
        public String prepayid;
        public String payUrl;
    }
}
