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
}
