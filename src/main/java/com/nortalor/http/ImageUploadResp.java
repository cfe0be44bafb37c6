package com.nortalor.http;

/**
 * 图片上传接口返回数据模型
 */
public class ImageUploadResp extends RespModel {
}
