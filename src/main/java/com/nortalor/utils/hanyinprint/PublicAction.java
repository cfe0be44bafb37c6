package com.nortalor.utils.hanyinprint;

import HPRTAndroidSDK.HPRTPrinterHelper;
import HPRTAndroidSDK.PublicFunction;

import android.content.Context;
import android.util.Log;

/**
 * What the HPRT printer does around a job, by the settings HYPrintUtil.initSetting saves: the
 * code page ("<n>,<name>") before printing; feeds (lines), cut, cash drawer and buzzer ("1" = on)
 * after it.
 */
public class PublicAction {

    private static final String TAG = "PublicAction";
    private final PublicFunction settings;

    public PublicAction(Context context) {
        this.settings = new PublicFunction(context);
    }

    public void BeforePrintAction() {
        try {
            String codepage = settings.ReadSharedPreferencesData("Codepage");
            int comma = codepage.indexOf(',');
            HPRTPrinterHelper.SelectCodePage(Integer.parseInt(comma > 0 ? codepage.substring(0, comma) : "0"));
        } catch (Exception e) {
            Log.e(TAG, "BeforePrintAction", e);
        }
    }

    public void AfterPrintAction() {
        try {
            String feedSetting = settings.ReadSharedPreferencesData("Feeds");
            int feeds = feedSetting.isEmpty() ? 0 : Integer.parseInt(feedSetting);
            if (feeds > 0) {
                HPRTPrinterHelper.PrintAndFeed(feeds * 30);
            }
            if ("1".equals(settings.ReadSharedPreferencesData("Cut"))) {
                HPRTPrinterHelper.CutPaper();
            }
            if ("1".equals(settings.ReadSharedPreferencesData("Cashdrawer"))) {
                HPRTPrinterHelper.OpenCashdrawer();
            }
            if ("1".equals(settings.ReadSharedPreferencesData("Buzzer"))) {
                HPRTPrinterHelper.BeepBuzzer(1);
            }
        } catch (Exception e) {
            Log.e(TAG, "AfterPrintAction", e);
        }
    }
}
