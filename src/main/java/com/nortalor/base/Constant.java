package com.nortalor.base;

/**
 * 常量
 *
 */
public class Constant {

    //错误编码
    public static String ERROR_CODE = "9999";

    //最大字节数
    public static long MAX_VALUE_LENGTH = 1024 * 1024;

    //IC卡服务地址（ReadCard、WriteCard、CardPwdGet 的上一级）
    public static String CARD_SERVER_URL = "https://card-server.example/cardserver-web/";
}
