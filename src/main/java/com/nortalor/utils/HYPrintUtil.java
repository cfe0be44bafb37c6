/*
 * Finds a Bluetooth printer, opens a port to it through HPRTPrinterHelper and prints the JSON
 * "contentList" in printArgs entry by entry, reporting the outcome through the Cordova callback.
 * The call chain is startSearch, then the searcher's btSearched callback, then openPort on the
 * Cordova thread pool, then printInfoStr, which starts a printLine/printContinue chain over the
 * parsed infos list. Text, QR and separator entries print synchronously and move straight to the
 * next index. Image entries hand off to printImage, which downloads on the UI thread and resumes
 * the chain on the thread pool. The static isPrinting flag is raised at the start of a search and
 * lowered on completion and on the error branches.
 */
package com.nortalor.utils;

import HPRTAndroidSDK.HPRTPrinterHelper;
import HPRTAndroidSDK.PublicFunction;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hdl.myhttputils.MyHttpUtils;
import com.hdl.myhttputils.bean.CommCallback;
import com.nortalor.entity.GprinterInfo;
import com.nortalor.utils.bluetooth.BluetoothSeacher;
import com.nortalor.utils.hanyinprint.PublicAction;

import java.io.File;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;

public class HYPrintUtil {
    /**
     * Receives the job's final success or error message from whichever step ends the job.
     */
    public CallbackContext cbCtx = null;
    public CordovaInterface cordova;
    public String printArgs;
    /**
     * Entries of the current job; printContinue reads them by index, so the list must stay
     * unchanged while a job runs.
     */
    private List<GprinterInfo> infos;
    /**
     * Static, so one flag is shared by all instances.
     */
    public static boolean isPrinting = false;

    private BluetoothSeacher bluetoothSeacher;

    public HYPrintUtil(CordovaInterface cordova, CallbackContext cbCtx, String printArgs) {
        this.cordova = cordova;
        this.cbCtx = cbCtx;
        this.printArgs = printArgs;
    }

    /**
     * Searching starts with isPrinting set; each searcher failure callback reports an error and
     * lowers it again.
     */
    public void startSearch() {
        isPrinting = true;
        int timeOut = 0;
        // A missing "timeOut" key, or args that parse to null, leave timeOut at 0 for the
        // searcher.
        JSONObject object = JSON.parseObject(printArgs);
        if (object != null) {
            timeOut = object.getIntValue("timeOut");
        }
        bluetoothSeacher = new BluetoothSeacher();
        // Only btSearched carries the job forward; the other callbacks report a failure and end
        // it.
        bluetoothSeacher.init(timeOut, "HM-E300", this.cordova.getActivity(), new BluetoothSeacher.Callback() {
            @Override
            public void btNotSupport() {
                cbCtx.error("设备不支持蓝牙");
                isPrinting = false;
            }

            @Override
            public void btNotEnable() {
                cbCtx.error("蓝牙未开启");
                isPrinting = false;
            }

            @Override
            public void btOpened(BluetoothSocket mmSocket) {

            }

            @Override
            public void btSearched(BluetoothDevice device) {
                Toast.makeText(cordova.getActivity(), "正在连接打印机", Toast.LENGTH_SHORT).show();
                openPort(device);
            }

            @Override
            public void btCountdown() {
                Log.e("aaaa", "================蓝牙搜索超时===================");
                cbCtx.error("蓝牙搜索超时");
                isPrinting = false;
            }
        });

        try {
            bluetoothSeacher.startSearch();
        } catch (Exception e) {
            e.printStackTrace();
            cbCtx.error("蓝牙搜索失败");
            isPrinting = false;
        }
    }

    /**
     * The connect and the whole synchronous print chain run on the Cordova thread pool rather than
     * on the thread that delivered the search callback.
     */
    private void openPort(BluetoothDevice device) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {


                    Log.e("aaaa", "======portOpen 开始===device.getAddress():" + device.getAddress() + "=========");
                    // A return of 0 is the only result treated as a connected port; any other
                    // value reports a connection failure.
                    int portOpen = HPRTPrinterHelper.PortOpen("Bluetooth," + device.getAddress());
                    Log.e("aaaa", "======portOpen:" + portOpen + "===============");

                    if (portOpen == 0) {

                        PublicAction PAct = new PublicAction(cordova.getActivity().getApplicationContext());
                        // Clears the entries of any earlier job before the arguments are parsed
                        // again.
                        infos = null;
                        printInfoStr(cordova.getActivity(), PAct, printArgs);

                    } else {
                        cbCtx.error("蓝牙连接失败请重试");
                        isPrinting = false;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("aaaa", "======portOpen:Exception==============");
                    cbCtx.error("蓝牙连接失败请重试");
                    isPrinting = false;
                }
            }
        });

    }


    /**
     * A null result from parseObject makes getString throw; inside openPort that is caught and
     * reported as a connection failure.
     */
    public void printInfoStr(Activity context, PublicAction pAct, String printArgStr) {

        JSONObject printObj = JSON.parseObject(printArgStr);
        String contentListStr = printObj.getString("contentList");
        infos = JSON.parseArray(contentListStr, GprinterInfo.class);
        if (infos != null && infos.size() > 0) {
            // BeforePrintAction is called once per job, before the first entry; AfterPrintAction
            // is called when the job finishes or fails.
            pAct.BeforePrintAction();
            printLine(context, pAct, infos.get(0), 0);
        } else {
            cbCtx.error("参数为空");
            isPrinting = false;
        }
    }


    /**
     * 打印某一行
     */
    private void printLine(final Activity context, final PublicAction pAct, GprinterInfo printInfo, final int curPosition) {

        try {

            // Marks entries whose continuation is deferred to the image download callback, so this
            // call must not advance the chain itself.
            boolean isPic = false;
            if (printInfo != null) {
                String printContent = printInfo.getContent();//打印的内容或者图片的url
                int locationFlag = printInfo.getPosition();//位置 0 居左 1居中 2 居右
                int fontSize = printInfo.getSize();//字体大小
                int fontstyle = printInfo.getFontstyle();//0 正常 1 加粗
                int feedLines = printInfo.getNewlineNum();// 换行行数 0 1  2 3 ...n
                int plintFlag = printInfo.getCutoffline();// 0 正常打印 1打印切线分割
                int contenttype = printInfo.getContenttype();//内容类型 0 文字 1 图片 2、3 二维码

                // Content types other than 0 to 3 print nothing, but the separator and feed
                // settings below still apply.
                if (contenttype == 0) {
                    printLineStrByStyle(printContent, fontSize, locationFlag, fontstyle);
                } else if (1 == contenttype) {
                    if (!TextUtils.isEmpty(printContent)) {
                        isPic = true;
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                printImage(context, pAct, curPosition, printContent);
                            }
                        });
                    }
                } else if (2 == contenttype) {
                    HPRTPrinterHelper.PrintQRCode(printContent, 7, 48, 1);//打印二维码

                } else if (3 == contenttype) {
                    HPRTPrinterHelper.PrintQRCode(printContent, 7, 48, 1);//打印二维码
                }

                // For image entries the separator and feed are sent here, before the downloaded
                // picture reaches the printer.
                if (1 == plintFlag) {
                    printCutOffLine();//打印分割线
                }

                if (feedLines > 0) {
                    // Feeds 50 units per requested line, so newlineNum 3 sends PrintAndFeed(150).
                    HPRTPrinterHelper.PrintAndFeed(feedLines * 50);
                }
            }
            // A null entry skips straight to the next one.
            if (!isPic) {
                printContinue(context, pAct, curPosition);
            }

        } catch (Exception e) {
            e.printStackTrace();
            isPrinting = false;
            cbCtx.error("打印出错");
            pAct.AfterPrintAction();
        }

    }

    /**
     * 继续下一行打印
     */
    private void printContinue(final Activity context, final PublicAction pAct, final int curPosition) {
        // The chain recurses once per entry; with 3 entries, positions 0 and 1 move to the next
        // index and position 2 ends the job.
        try {
            if (curPosition < infos.size() - 1) {
                printLine(context, pAct, infos.get(curPosition + 1), curPosition + 1);
            } else {
                // The final feed of 100 comes before AfterPrintAction and the success callback.
                HPRTPrinterHelper.PrintAndFeed(100);
                pAct.AfterPrintAction();
                cbCtx.success("打印完成");
                isPrinting = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isPrinting = false;
            cbCtx.error("打印出错");
            pAct.AfterPrintAction();
        }
    }


    /**
     * 打印图片
     */
    private void printImage(final Activity context, final PublicAction pAct, final int curPosition, final String printContent) {

        MyHttpUtils.build().url(printContent).setConnTimeOut(5000).setReadTimeOut(30000).onExecuteDwonload(new CommCallback() {

            @Override
            public void onSucceed(Object o) {

                // The file name keeps its leading slash, so for ".../a.png" it is "/a.png", and
                // both paths below point into the download folder under external storage.
                int charIndex = printContent.lastIndexOf("/");

                String fileName = printContent.substring(charIndex);

                File file = new File(Environment.getExternalStorageDirectory() + "/download", fileName);
                // A missing file skips the picture, and printing still continues with the next
                // entry.
                if (file.exists()) {

                    Bitmap bitmap = BitmapUtils.compressBitmap(Environment.getExternalStorageDirectory() + "/download/" + fileName, 100.0f);

                    if (bitmap == null) {
                        cbCtx.error("图片下载错误，请重新打印");
                        isPrinting = false;
                        pAct.AfterPrintAction();
                        return;
                    }

                    // Draws the bitmap onto a white background before it is sent to the printer.
                    bitmap = BitmapUtils.drawBg4Bitmap(Color.parseColor("#ffffff"), bitmap);

                    if (bitmap == null) {
                        cbCtx.error("图片处理错误，请重新打印");
                        isPrinting = false;
                        pAct.AfterPrintAction();
                        return;
                    }
                    try {

                        HPRTPrinterHelper.PrintBitmap(bitmap, (byte) 0x00, (byte) 0x00, 200);
                        // The temporary file is deleted only after PrintBitmap returns without
                        // throwing; a printing exception is logged and the job moves on.
                        file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Resumes the chain on the thread pool, so the remaining entries are not printed
                // on the thread that delivered the download callback.
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        printContinue(context, pAct, curPosition);
                    }
                });
            }

            @Override
            public void onFailed(Throwable throwable) {
                // A failed download ends the whole job; the remaining entries are not printed.
                cbCtx.error("图片下载错误，请重新打印");
                isPrinting = false;
                pAct.AfterPrintAction();
            }
        });
    }


    private static void printLineStrByStyle(String printContent, int sizeFlag, int locationFlag, int boldflag) throws Exception {

        // Text that is null, blank, or "null" in any letter case prints nothing.
        if (printContent != null && !"".equals(printContent.trim()) && !"NULL".equals(printContent.trim().toUpperCase())) {
            int blankSize = 2;
            // Only size 1 changes the value passed to PrintText, to 4; sizes 0, 2, 3 and any other
            // value pass 2.
            if (sizeFlag == 0) {
                blankSize = 2;
            } else if (1 == sizeFlag) {
                blankSize = 4;
            } else if (2 == sizeFlag) {
                blankSize = 2;
            } else if (3 == sizeFlag) {
                blankSize = 2;
            }

            //加粗
            boolean blodFlag = false;
            // Only 1 turns bold on; any other value prints normal weight.
            if (1 == boldflag) {
                blodFlag = true;
            }

            //位置，超出 0~2 时居左
            int alignFlag = 0;
            if (locationFlag >= 0 && locationFlag <= 2) {
                alignFlag = locationFlag;
            }

            HPRTPrinterHelper.PrintText(alignFlag, blodFlag, false, false, blankSize, printContent);
        }
    }

    /**
     * 输出切线
     */
    private static void printCutOffLine() throws Exception {

        // The separator uses the same left alignment and size value as default text, and it ends
        // with its own newline.
        HPRTPrinterHelper.PrintText(0, false, false, false, 2, "--------------------------------------------\n");
    }


    /**
     * Each printer setting is written only when its stored value reads as an empty string, so
     * values that are already set are kept.
     */
    public void initSetting() {

        PublicFunction mPFun = new PublicFunction(cordova.getActivity().getApplicationContext());
        if (mPFun.ReadSharedPreferencesData("Codepage").equals("")) {
            mPFun.WriteSharedPreferencesData("Codepage", "0,PC437(USA:Standard Europe)");
        }

        if (mPFun.ReadSharedPreferencesData("Cut").equals("")) {
            mPFun.WriteSharedPreferencesData("Cut", "0");
        }
        if (mPFun.ReadSharedPreferencesData("Cashdrawer").equals("")) {
            mPFun.WriteSharedPreferencesData("Cashdrawer", "0");
        }
        if (mPFun.ReadSharedPreferencesData("Buzzer").equals("")) {
            mPFun.WriteSharedPreferencesData("Buzzer", "0");
        }
        if (mPFun.ReadSharedPreferencesData("Feeds").equals("")) {
            mPFun.WriteSharedPreferencesData("Feeds", "0");
        }
    }


}
