/*
 * Reads and writes two kinds of IC card, "4442" and "102", by pairing a local card reader with a
 * card server. execute parses the first JSON object of args into an ICcardBean and runs the chosen
 * flow on Cordova's thread pool. A 4442 card is read and its data sent to ReadCard; a 102 card
 * first has its password bytes read and exchanged at CardPwdGet, then is read with that password.
 * When the operation flag is "1", a ReadCard success goes on to WriteCard and the card is written
 * with the returned data. The reader opened at the start of a flow stays open across server calls
 * and is closed at each final result.
 */
package com.nortalor.plugins;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.nortalor.base.Constant;
import com.nortalor.entity.ICcardBean;
import com.nortalor.http.HttpUtils;
import com.nortalor.utils.DateUtil;
import com.nortalor.utils.ICCardUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICCardPlugin extends CordovaPlugin {

    /**
     * Replaced by each execute call whose bean parses, so every later result of any flow goes to
     * whatever context this holds when that result is sent. Each result keeps the callback alive
     * so one call can receive several results.
     */
    private CallbackContext mCallbackContext;


    @Override
    public boolean execute(String action, final String args, CallbackContext callbackContext) throws JSONException {
        Log.i("aaaa","================ICCardPlugin=============execute=======================");
        Log.i("aaaa","========args:"+args);
        boolean result = false;
        JSONObject jsonObject = null;
        // A null args leaves jsonObject null, while a non-null but malformed string makes the
        // JSONArray constructor throw JSONException out of execute.
        if(args!=null){
            JSONArray jsonArray = new JSONArray(args);
            // optJSONObject returns null for an empty array or for a first element that is not an
            // object, and both cases are reported as empty parameters below.
            jsonObject = jsonArray.optJSONObject(0);
        }

        if(jsonObject==null){
            callbackContext.error("参数为空");
        }else {
            // fastjson maps the object's fields onto ICcardBean; a null result is reported as a
            // parse error and nothing else runs.
            final ICcardBean bean = JSON.parseObject(jsonObject.toString(),ICcardBean.class);
            if(bean==null){
                callbackContext.error("参数解析出错");
            }else {
                mCallbackContext = callbackContext;
                // From here true is returned for any action name, including one matched by neither
                // branch below, in which case no result is ever sent.
                result = true;
                if ("readAndWriteCard".equals(action)) {
                    // Card I/O runs off the WebView thread; the flows hop to the UI thread only
                    // when they hand over to a server request.
                    cordova.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Card type "102" needs an area code and, with operation flag "1"
                            // (write), a positive orderAmount: 0.00 is rejected while 0.01 passes.
                            // Passing false makes the flow go on to read the card once the
                            // password is fetched.
                            if("102".equals(bean.getCardType())){
                                if(TextUtils.isEmpty(bean.getAreaCode())){
                                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "areaCode为空");
                                    pluginResult.setKeepCallback(true);
                                    mCallbackContext.sendPluginResult(pluginResult);
                                }else if(bean.getOrderAmount()<=0.00 && "1".equals(bean.getOperationFlag())){
                                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "请检查orderAmount");
                                    pluginResult.setKeepCallback(true);
                                    mCallbackContext.sendPluginResult(pluginResult);
                                }else {
                                    getPwdCard102(bean,false);
                                }
                            }else if("4442".equals(bean.getCardType())){
                                if(bean.getOrderAmount()<=0 && "1".equals(bean.getOperationFlag())){
                                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "请检查orderAmount");
                                    pluginResult.setKeepCallback(true);
                                    mCallbackContext.sendPluginResult(pluginResult);
                                }else {
                                    readCard4442(bean);
                                }
                            }
                        }
                    });
                } else if ("get102Pwd".equals(action)) {
                    cordova.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            // get102Pwd only fetches the password, so the area code is required
                            // but no amount is checked. Passing true makes getCardPwdServer return
                            // the password instead of reading the card.
                            if(TextUtils.isEmpty(bean.getAreaCode())){
                                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "areaCode为空");
                                pluginResult.setKeepCallback(true);
                                mCallbackContext.sendPluginResult(pluginResult);
                            }else {
                                getPwdCard102(bean,true);
                            }
                        }
                    });
                }
            }
        }
        return  result;
    }

    /**
     * Opens the reader and leaves it open on success, so reqReadCardServer and possibly
     * reqWriteCardServer can still use it; each early failure closes it here.
     */
    private void readCard4442(final ICcardBean cardBean){
        ICCardUtil.open();
        // checkCard must return 0 for the flow to go on; any other value is reported as no
        // matching card inserted.
        int cardFlag = ICCardUtil.checkCard(21);
        if (cardFlag != 0) {
            //请插入卡
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "请插入对应的IC卡");
            pluginResult.setKeepCallback(true);
            mCallbackContext.sendPluginResult(pluginResult);
            ICCardUtil.close();

        } else {
            //读卡
            String cardInfo = ICCardUtil.readCardInfo(0,256);
            if (TextUtils.isEmpty(cardInfo)) {
                //读取卡数据失败
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "读取卡数据失败");
                pluginResult.setKeepCallback(true);
                mCallbackContext.sendPluginResult(pluginResult);
                ICCardUtil.close();
            } else {
                cardBean.setCardInfo(cardInfo);
                // The server request is posted to the UI thread, and the reader stays open until
                // the response handler closes it.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reqReadCardServer(cardBean);
                    }
                });
            }
        }
    }

    /**
     * Shared by the read/write flow and the password-only flow; pwdFlag is carried through
     * unchanged to getCardPwdServer, which uses it to pick how the flow continues.
     */
    private void getPwdCard102(final ICcardBean cardBean,final boolean pwdFlag){
        ICCardUtil.open();
        int cardFlag = ICCardUtil.checkCard(53);
        if (cardFlag != 0) {
            //请插入卡
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "请插入对应的IC卡");
            pluginResult.setKeepCallback(true);
            mCallbackContext.sendPluginResult(pluginResult);
            ICCardUtil.close();

        } else {
            //读卡密码
            String cardInfo = ICCardUtil.getCardPwdInfo(16,2);
            if (TextUtils.isEmpty(cardInfo)) {
                //读取密码失败
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "读取卡密码失败");
                pluginResult.setKeepCallback(true);
                mCallbackContext.sendPluginResult(pluginResult);
                ICCardUtil.close();
            } else {
                cardBean.setCardPwdStr(cardInfo);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCardPwdServer(cardBean,pwdFlag);
                    }
                });
            }
        }

    }

    /**
     * Called from getCardPwdServer's success handler with the reader still open from getPwdCard102
     * and the server password already in the bean. It therefore neither opens the reader nor posts
     * to the UI thread before calling reqReadCardServer.
     */
    private void readCard102(final ICcardBean cardBean) {
        int cardFlag = ICCardUtil.checkCard(53);
        if (cardFlag != 0) {
            //请插入卡
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "请插入对应的IC卡");
            pluginResult.setKeepCallback(true);
            mCallbackContext.sendPluginResult(pluginResult);
            ICCardUtil.close();
        } else {
            //读卡
            String cardInfo = ICCardUtil.read102CardInfo(cardBean.getCardPwd(),22,64);
            if (TextUtils.isEmpty(cardInfo)) {
                //读取卡数据失败
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "读取卡数据失败");
                pluginResult.setKeepCallback(true);
                mCallbackContext.sendPluginResult(pluginResult);
                ICCardUtil.close();
            } else {
                cardBean.setCardInfo(cardInfo);
                reqReadCardServer(cardBean);
            }
        }
    }

    /**
     * Sends the raw card data and the area code (an empty string when null) to ReadCard plus the
     * card name; userNo and orgCode are always sent empty.
     */
    public void reqReadCardServer(final ICcardBean cardBean) {
        Map<String,Object> param = new HashMap<>();
        param.put("data",cardBean.getCardInfo());
        param.put("userNo","");
        param.put("orgCode","");
        param.put("areaCode",cardBean.getAreaCode()==null?"":cardBean.getAreaCode());
        HttpUtils.request(true,Constant.CARD_SERVER_URL+"ReadCard/"+cardBean.getCardName(),
                param, 50000, new StringCallBack(mCallbackContext) {
                @Override
                public void onSucceed(String s) {
                    Log.d("ICCardHttp","==reqReadCardServer==onResponse:"+s);
                    try {
                        JSONObject resultObject = new JSONObject(s);

                        // getBoolean, getString, getInt and getDouble throw JSONException on a
                        // missing key, so a response lacking any expected field ends in the catch
                        // block with the reader closed.
                        boolean successFlag = resultObject.getBoolean("success");
                        if(!successFlag) {
                            //返回响应参数
                            JSONObject errorObject = new JSONObject();
                            errorObject.put("errorType", resultObject.getString("errorType"));
                            errorObject.put("errorMsg", resultObject.getString("errorMsg"));
                            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, errorObject.toString());
                            pluginResult.setKeepCallback(true);
                            mCallbackContext.sendPluginResult(pluginResult);
                            ICCardUtil.close();
                        }else {
                            cardBean.setCardNo(resultObject.getString("cardNo"));
                            cardBean.setOrderTotal(resultObject.getDouble("orderTotal"));
                            // The stored count is one past the server's: orderCnt 4 becomes 5.
                            // That incremented count is what a read reports and what WriteCard
                            // receives.
                            cardBean.setOrderCnt(resultObject.getInt("orderCnt")+1);
                            // With operation flag "1" the reader stays open for
                            // reqWriteCardServer, which sends the final result; otherwise this
                            // read result ends the flow and closes the reader.
                            if("1".equals(cardBean.getOperationFlag())){ //写卡
                                reqWriteCardServer(cardBean);
                            }else{
                                JSONObject respJson =  new JSONObject();
                                respJson.put("success",true);
                                respJson.put("message","读卡成功");
                                JSONObject respChildJson = new JSONObject();
                                respChildJson.put("cardNo",cardBean.getCardNo());
                                respChildJson.put("orderAmount",cardBean.getOrderAmount());
                                respChildJson.put("orderCnt",cardBean.getOrderCnt());
                                respChildJson.put("orderTotal",cardBean.getOrderTotal());

                                // meterAmount and bigMeter come straight from the server response
                                // and are not stored in the bean.
                                respChildJson.put("meterAmount",resultObject.getDouble("meterAmount"));
                                respChildJson.put("cardType",cardBean.getCardType());
                                respChildJson.put("cardName",cardBean.getCardName());
                                respChildJson.put("bigMeter",resultObject.getString("bigMeter"));

                                respJson.put("data",respChildJson);
                                Log.d("aaaa","=======pluginResult=====respJson.toString():"+respJson.toString());
                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, respJson.toString());
                                pluginResult.setKeepCallback(true);
                                mCallbackContext.sendPluginResult(pluginResult);
                                ICCardUtil.close();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                        pluginResult.setKeepCallback(true);
                        mCallbackContext.sendPluginResult(pluginResult);
                        ICCardUtil.close();
                    }
                }

                @Override
                public void onFailed(Throwable throwable) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, throwable.getMessage());
                    pluginResult.setKeepCallback(true);
                    mCallbackContext.sendPluginResult(pluginResult);
                    ICCardUtil.close();
                }
            });

    }

    /**
     * Reports the purchase to WriteCard, with the counts and amounts turned into strings, today's
     * date from DateUtil and the card data read earlier. The server replies with the data to
     * write, the password and the offset and length to use.
     */
    private void reqWriteCardServer(final ICcardBean cardBean) {
        Map<String,Object> param = new HashMap<>();
        param.put("transactionBatchNum","");
        param.put("cardNo",cardBean.getCardNo());
        param.put("orderDate",DateUtil.dateFormatDay2(new Date()));
        param.put("orderCnt",""+cardBean.getOrderCnt());
        param.put("orderAmount",""+cardBean.getOrderAmount());
        param.put("orderTotal",""+cardBean.getOrderTotal());
        param.put("areaCode",cardBean.getAreaCode()==null?"":cardBean.getAreaCode());
        param.put("data",cardBean.getCardInfo());
        param.put("confirmResult","");
        HttpUtils.request(true,Constant.CARD_SERVER_URL+"WriteCard/"+cardBean.getCardName(),
                param, 50000, new StringCallBack(mCallbackContext) {
                @Override
                public void onSucceed(String s) {
                    // the response carries the card password, so its body is not logged
                    Log.d("ICCardHttp","====onResponse");
                    try {
                        JSONObject resultObject = new JSONObject(s);

                        boolean successFlag = resultObject.getBoolean("success");
                        if(!successFlag){
                            JSONObject errorObject = new JSONObject();
                            errorObject.put("errorType",resultObject.getString("errorType"));
                            errorObject.put("errorMsg",resultObject.getString("errorMsg"));
                            //返回响应参数
                            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, errorObject.toString());
                            pluginResult.setKeepCallback(true);
                            mCallbackContext.sendPluginResult(pluginResult);
                            ICCardUtil.close();
                        }else {
                            String pwdStr = resultObject.getString("password");
                            String writeDataStr = resultObject.getString("cardData");
                            int addr = resultObject.getInt("offset");
                            int len = resultObject.getInt("len");

                            // ret starts at -1, so a card type that is neither "4442" nor "102"
                            // falls through to the write-failure result.
                            int ret = -1;
                            if("4442".equals(cardBean.getCardType())){
                                // A 4442 card is written with the password the server returned, at
                                // the server's offset as given.
                                ret = ICCardUtil.writeCardInfo(pwdStr, writeDataStr, addr, len);
                            }else if("102".equals(cardBean.getCardType())){
                                // A 102 card uses the password from CardPwdGet, and its offset is
                                // shifted by 22 to the same base readCard102 reads from: offset 10
                                // writes at address 32.
                                ret = ICCardUtil.write102CardInfo(cardBean.getCardPwd(),writeDataStr,addr+22,len);
                            }
                            // Only a return of 0 counts as a successful write; the reader is
                            // closed after either outcome.
                            if (ret == 0) {
                                JSONObject respJson =  new JSONObject();
                                respJson.put("success",true);
                                respJson.put("message","写卡成功");
                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, respJson.toString());
                                pluginResult.setKeepCallback(true);
                                mCallbackContext.sendPluginResult(pluginResult);
                            } else {
                                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "写卡失败");
                                pluginResult.setKeepCallback(true);
                                mCallbackContext.sendPluginResult(pluginResult);
                            }
                            ICCardUtil.close();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                        pluginResult.setKeepCallback(true);
                        mCallbackContext.sendPluginResult(pluginResult);
                        ICCardUtil.close();
                    }
                }

                @Override
                public void onFailed(Throwable throwable) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, throwable.getMessage());
                    pluginResult.setKeepCallback(true);
                    mCallbackContext.sendPluginResult(pluginResult);
                    ICCardUtil.close();
                }
            });
    }

    /**
     * Exchanges the password bytes read from a 102 card for its password at CardPwdGet. The
     * password is stored in the bean before pwdFlag picks the next step, so readCard102 and a
     * later write can use it.
     */
    private void getCardPwdServer(final ICcardBean cardBean,final boolean pwdFlag) {
        Map<String,Object> param = new HashMap<>();
        param.put("data",cardBean.getCardPwdStr());
        HttpUtils.request(true,Constant.CARD_SERVER_URL+"CardPwdGet/"+cardBean.getCardName(),
                param, 50000, new StringCallBack(mCallbackContext) {
                @Override
                public void onSucceed(String s) {
                    // the response carries the card password, so its body is not logged
                    Log.d("ICCardHttp","====onResponse");
                    try {
                        JSONObject resultObject = new JSONObject(s);

                        boolean successFlag = resultObject.getBoolean("success");
                        if (!successFlag) {
                            //返回响应参数
                            JSONObject errorObject = new JSONObject();
                            errorObject.put("errorType", resultObject.getString("errorType"));
                            errorObject.put("errorMsg", resultObject.getString("errorMsg"));
                            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, errorObject.toString());
                            pluginResult.setKeepCallback(true);
                            mCallbackContext.sendPluginResult(pluginResult);
                            ICCardUtil.close();
                        } else {
                            cardBean.setCardPwd(resultObject.getString("pwd"));
                            if (pwdFlag) {
                                //返回响应参数
                                JSONObject respJson = new JSONObject();
                                respJson.put("success", true);
                                respJson.put("message", "密码获取成功");
                                respJson.put("data", cardBean.getCardPwd());
                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, respJson.toString());
                                pluginResult.setKeepCallback(true);
                                mCallbackContext.sendPluginResult(pluginResult);
                                // the flow ends here, so the reader opened in getPwdCard102 is closed
                                ICCardUtil.close();
                            } else {
                                //调用读卡接口
                                readCard102(cardBean);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                        pluginResult.setKeepCallback(true);
                        mCallbackContext.sendPluginResult(pluginResult);
                        ICCardUtil.close();
                    }
                }

                @Override
                public void onFailed(Throwable throwable) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, throwable.getMessage());
                    pluginResult.setKeepCallback(true);
                    mCallbackContext.sendPluginResult(pluginResult);
                    ICCardUtil.close();
                }

            });

    }

}
