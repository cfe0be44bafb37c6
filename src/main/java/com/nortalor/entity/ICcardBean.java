/*
 * Serializable mutable holder for one card record: card number, card data, caller tag, type code
 * and name, price, area code, quantity, two password strings and an int count. Each field is read
 * and written through a plain getter and setter, with no checks or conversions.
 */
package com.nortalor.entity;

import java.io.Serializable;

/**
 * 销卡$发卡
 */

public class ICcardBean implements Serializable {
    private String cardNo;//卡号
    private String cardInfo;//IC卡信息
    private String operationFlag;//调用方标识
    private String cardType;//卡类型
    private String cardName;//卡类型名称
    private double orderAmount;//价格
    private String areaCode;//代币商户--用于请求数据的参数
    /**
     * Declared as double even though it also records a card count, so whole counts come back as
     * values like 3.0. The int orderCnt below keeps a count separately, and nothing here keeps the
     * two in step.
     */
    private double orderTotal;//数量--也用于记录卡片个数
    private String cardPwd;//sdk接口需要的参数
    /**
     * Stored independently of cardPwd; no setter derives one from the other, so a caller that
     * needs both must set both.
     */
    private String cardPwdStr;
    /**
     * Defaults to 0 until set, as do the two double fields; the String fields default to null.
     */
    private int orderCnt;

    public int getOrderCnt() {
        return orderCnt;
    }

    public void setOrderCnt(int orderCnt) {
        this.orderCnt = orderCnt;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(String cardInfo) {
        this.cardInfo = cardInfo;
    }

    public String getOperationFlag() {
        return operationFlag;
    }

    public void setOperationFlag(String operationFlag) {
        this.operationFlag = operationFlag;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public double getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(double orderAmount) {
        this.orderAmount = orderAmount;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public double getOrderTotal() {
        return orderTotal;
    }

    public void setOrderTotal(double orderTotal) {
        this.orderTotal = orderTotal;
    }

    public String getCardPwd() {
        return cardPwd;
    }

    public void setCardPwd(String cardPwd) {
        this.cardPwd = cardPwd;
    }

    public String getCardPwdStr() {
        return cardPwdStr;
    }

    public void setCardPwdStr(String cardPwdStr) {
        this.cardPwdStr = cardPwdStr;
    }
}
