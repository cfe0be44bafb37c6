package com.nortalor.entity;

import com.nortalor.http.RespModel;

/**
 * 功能描述： 上传当前位置的接口返回数据模型
 */
public class LocationUploadResp extends RespModel {
}
