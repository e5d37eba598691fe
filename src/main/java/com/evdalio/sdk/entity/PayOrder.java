/*
 * Snapshot of the order that MasterAPI.reqPayOrder passes to PayCallback; the constructor does not
 * set status, so it stays 0.
 */
package com.evdalio.sdk.entity;

/**
 * @Description: 支付订单
 */
public class PayOrder {
    private String out_trade_no;
    private String goods_name;
    private String money;
    private String user_info;
    private int status;

    public PayOrder(String out_trade_no, String goods_name, String money, String user_info) {
        this.out_trade_no = out_trade_no;
        this.goods_name = goods_name;
        this.money = money;
        this.user_info = user_info;
    }

}
