/*
 * Wraps the WeiposImpl GasCardManager service for contact IC cards: opening and closing the
 * reader, detecting the card type, reading, password verification, writing and changing 102-card
 * passwords. Every method looks up the service again rather than holding an instance. Callers are
 * expected to open the reader and detect a card with open and checkCard before reading or writing;
 * get102PwdErrorCount and modify102Pwd do this themselves and close the reader afterwards. Card
 * data passes in and out as hex strings through the converters at the end of the class.
 */
package com.nortalor.utils;

import android.text.TextUtils;
import android.util.Log;

import cn.weipass.pos.sdk.GasCardManager;
import cn.weipass.pos.sdk.impl.WeiposImpl;

public class ICCardUtil {


    /**
     * Returns true only when the SDK open call returns 0.
     */
    public static boolean open() {
        GasCardManager gasCardManager = (GasCardManager) WeiposImpl.as().getService(GasCardManager.class);
        int ret = gasCardManager.open();
        Log.d("ICCardUtil", "***********open()**" + ret + "***************");
        return ret == 0;
    }


    /**
     * Returns the SDK close code unchanged.
     */
    public static int close() {
        GasCardManager gasCardManager = (GasCardManager) WeiposImpl.as().getService(GasCardManager.class);
        int ret = gasCardManager.close();
        Log.d("ICCardUtil", "***********close()**" + ret + "***************");
        return ret;
    }
    //card type 0x15: 4442 卡, 0x35: 102 卡  0x05：CPU卡

    public static int checkCard(int cardType) {
        byte[] respdata = new byte[50];
        int[] resplen = new int[1];
        byte[] rdata = new byte[1024];
        boolean check = true;
        int checkCount = 0;
        GasCardManager gasCardManager = (GasCardManager) WeiposImpl.as().getService(GasCardManager.class);
        int result = -1;
        // The result is 0 when the first check of a poll equals the requested 0x15 or 0x35, or
        // equals 0x25 for any requested type. It is 1 when the second check returns 5. It stays -1
        // if neither happens within the 10 polls.
        while (check && checkCount < 10) {
            checkCount++;
            int retcheck = gasCardManager.check();
            Log.d("ICCardUtil", "retcheck retcheck:" + retcheck);
            Log.d("ICCardUtil", "retcheck resplen:" + resplen[0]);
            if (retcheck == cardType && cardType == 0x15) {
                Log.d("ICCardUtil", "4442 respdata:" + HEX.bytesToHex(respdata));
                int[] lens = {rdata[1]};
                byte[] receiveddata2 = new byte[1024];
                System.arraycopy(rdata, 2, receiveddata2, 0, lens[0]);
                String strdata = bytesToHexString(respdata, resplen[0]);
                Log.d("ICCardUtil", "strdata :" + strdata);
                result = 0;
                break;
            } else if (retcheck == 0x25) {
                Log.d("ICCardUtil", "4442 respdata:" + HEX.bytesToHex(respdata));
                result = 0;
                break;
            } else if (retcheck == cardType && cardType == 0x35) {
                Log.d("ICCardUtil", "102 respdata:" + HEX.bytesToHex(respdata));
                int[] lens = {rdata[1]};
                byte[] receiveddata2 = new byte[1024];
                System.arraycopy(rdata, 2, receiveddata2, 0, lens[0]);
                String strdata = bytesToHexString(respdata, resplen[0]);
                Log.d("ICCardUtil", "strdata :" + strdata);
                result = 0;
                break;
            }
            retcheck = gasCardManager.check();
            Log.d("ICCardUtil", "retcheck@@ :" + retcheck);
            if (retcheck == 5) {
                Log.d("ICCardUtil", "cpu respdata:" + HEX.bytesToHex(respdata));
                result = 1;
                break;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

     /*
        读取卡片信息
        参数：
        int addr	起始地址
        int number	读取长度
        返回值：null   读卡失败
                String 卡片信息
     */

    public static String readCardInfo(int addr, int number) {
        GasCardManager gasCardManager = (GasCardManager) WeiposImpl.as().getService(GasCardManager.class);
        byte[] bs = new byte[number];
        byte[] outdata;
        String cardinfo = null;
        outdata = gasCardManager.readCardInfo(addr, number);
        Log.d("ICCardUtil", "=======readCardInfo=========retread :" + outdata);
        if (outdata != null && outdata.length > 0) {
            cardinfo = bytesToHexString(outdata);
            Log.d("ICCardUtil", "=======readCardInfo=========cardinfo :" + cardinfo);
        }
        return cardinfo;
    }


    /**
     * For "12AB" the verify buffer is {0xFF, 0x12, 0xAB}; the verify result is only logged, and
     * the read below runs whatever it was.
     */
    public static String read102CardInfo(String pwd102Str, int addr, int number) {
        GasCardManager gasCardManager = (GasCardManager) WeiposImpl.as().getService(GasCardManager.class);
        int verifyPwdCode;
        if (!TextUtils.isEmpty(pwd102Str)) {
            // A non-empty password shorter than 4 characters throws from substring; non-hex
            // characters throw NumberFormatException.
            String pwd1 = pwd102Str.substring(0, 2);
            String pwd2 = pwd102Str.substring(2, 4);
            byte[] pwd = {(byte) 0xff, (byte) Integer.parseInt(pwd1, 16), (byte) Integer.parseInt(pwd2, 16)};
            Log.d("ICCardUtil", "==========102==verifyPwdCode:" + pwd[0] + "=====" + pwd[1]);
            verifyPwdCode = gasCardManager.verify(pwd);
            Log.d("ICCardUtil", "==========102==verifyPwdCode:" + verifyPwdCode + "===============");
        }


        byte[] bs = new byte[number];
        byte[] outdata;
        String cardinfo = null;
        outdata = gasCardManager.readCardInfo(addr, number);
        Log.d("ICCardUtil", "=======readCardInfo=========retread :" + outdata);
        if (outdata != null && outdata.length > 0) {
            cardinfo = bytesToHexString(outdata);
            Log.d("ICCardUtil", "=======readCardInfo=========cardinfo :" + cardinfo);
        }
        return cardinfo;
    }


    /**
     * 获取卡片的密码
     *
     * @param addr   起始地址
     * @param number 读取长度
     * @return 前两个字节的 16 进制字符串，读卡失败为 null
     */

    public static String getCardPwdInfo(int addr, int number) {
        GasCardManager gasCardManager = (GasCardManager) WeiposImpl.as().getService(GasCardManager.class);
        byte[] bs = new byte[number];
        byte[] outdata;
        String cardinfo = null;
        outdata = gasCardManager.readCardInfo(addr, number);

        Log.d("ICCardUtil", "=======readCardInfo=========retread :" + outdata);
        if (outdata != null && outdata.length > 0) {
            byte[] pwdData = {outdata[0], outdata[1]};
            cardinfo = bytesToHexString(pwdData);
            Log.d("ICCardUtil", "cardinfo :" + cardinfo);
        }
        return cardinfo;
    }

      /*

    写4442卡操作
    参数:
    String pwdStr	密码，6 位 16 进制字符
    String writeDataStr	写入数据，16 进制字符
    int addr	起始地址
    int len	写入长度
    返回值:
    -1	参数不合法或密码校验失败
    其他	SDK 写卡返回值
    */

    public static int writeCardInfo(String pwdStr, String writeDataStr, int addr, int len) {

        int write = -1;
        if (pwdStr.length() != 6 || writeDataStr.length() != (len * 2)) {
            return write;
        }
        String pwd1 = pwdStr.substring(0, 2);
        String pwd2 = pwdStr.substring(2, 4);
        String pwd3 = pwdStr.substring(4);
        // "A1B2C3" becomes {0xA1, 0xB2, 0xC3}; the same three bytes are used for verify and for
        // write.
        byte[] pwd = {(byte) Integer.parseInt(pwd1, 16), (byte) Integer.parseInt(pwd2, 16), (byte) Integer.parseInt(pwd3, 16)};
        GasCardManager gasCardManager = (GasCardManager) WeiposImpl.as().getService(GasCardManager.class);

        int verifyPwdCode = gasCardManager.verify(pwd);
        Log.d("ICCardUtil", "============verifyPwdCode:" + verifyPwdCode + "===============");
        // Any verify result other than 0 skips the write and returns -1.
        if (verifyPwdCode == 0) {
            byte[] data = new byte[len];
            // With the length check above, the last byte's open-ended substring is also two
            // characters, so "0F10" with len 2 becomes {0x0F, 0x10}.
            for (int i = 0; i < len; i++) {
                if (i == (len - 1)) {
                    data[i] = (byte) Integer.parseInt(writeDataStr.substring((i * 2)), 16);
                } else {
                    data[i] = (byte) Integer.parseInt(writeDataStr.substring((i * 2), (i * 2) + 2), 16);
                }
            }
            write = gasCardManager.write(pwd, addr, data);
            Log.d("ICCardUtil", "============SDK_Write4442CardData:" + write + "===============");
        }
        return write;
    }



    /*

    写102卡操作
    参数:
    String pwdStr	密码，4 位 16 进制字符
    String writeDataStr	写入数据，16 进制字符
    int addr	起始地址
    int len	写入长度
    返回值:
    -1	参数不合法或密码校验失败
    其他	SDK 写卡返回值
    */

    public static int write102CardInfo(String pwdStr, String writeDataStr, int addr, int len) {
        int write = -1;
        if (pwdStr.length() != 4 || writeDataStr.length() != (len * 2)) {
            return write;
        }
        String pwd1 = pwdStr.substring(0, 2);
        String pwd2 = pwdStr.substring(2);
        byte[] pwd = {(byte) 0xff, (byte) Integer.parseInt(pwd1, 16), (byte) Integer.parseInt(pwd2, 16)};
        GasCardManager gasCardManager = (GasCardManager) WeiposImpl.as().getService(GasCardManager.class);
        int verifyPwdCode = gasCardManager.verify(pwd);
        Log.d("ICCardUtil", "=========102写卡===verifyPwdCode:" + verifyPwdCode + "===============");
        if (verifyPwdCode == 0) {

            byte[] data = new byte[len];
            for (int i = 0; i < len; i++) {
                if (i == (len - 1)) {
                    data[i] = (byte) Integer.parseInt(writeDataStr.substring((i * 2)), 16);
                } else {
                    data[i] = (byte) Integer.parseInt(writeDataStr.substring((i * 2), (i * 2) + 2), 16);
                }
            }
            write = gasCardManager.write(pwd, addr, data);
            Log.d("ICCardUtil", "============SDK_Write102CardData:" + write + "===============");
        }

        return write;
    }


    /* 字节转换 16进制字符  */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {//规避hv=0的情况
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Convert byte[] to upper-case hex string
     */
    private static String bytesToHexString(byte[] src, int len) {
        StringBuilder stringBuilder = new StringBuilder();
        if (len <= 0) {
            return null;
        }
        for (int i = 0; i < len; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v).toUpperCase();
            if (hv.length() < 2) {//规避hv=0的情况
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    public static byte[] hexString2Bytes(String data) {
        if (data == null)
            return null;

        // An odd-length string gets a trailing "0", so "ABC" becomes {0xAB, 0xC0}; an empty string
        // gives an empty array.
        byte out[] = new byte[(data.length() + 1) / 2];

        if ((data.length() & 1) == 1) data += "0";

        for (int i = 0; i < out.length; i++)
            out[i] = (byte) ((hex2byte(data.charAt(i * 2)) << 4) | hex2byte(data.charAt(i * 2 + 1)));

        return out;
    }


    /**
     * Accepts both letter cases; any other character maps to 0, so "G1" decodes the same as "01".
     */
    public static byte hex2byte(char c) {
        if (c <= 'f' && c >= 'a') return (byte) (c - 'a' + 10);
        if (c <= 'F' && c >= 'A') return (byte) (c - 'A' + 10);
        if (c <= '9' && c >= '0') return (byte) (c - '0');
        return 0;
    }

    /*
      102  获取密码错误次数
     */
    public static int get102PwdErrorCount() {
        open();
        checkCard(0x35);
        byte[] outdata = new byte[64];
        GasCardManager gasCardManager = (GasCardManager) WeiposImpl.as().getService(GasCardManager.class);
        int ret = gasCardManager.Logic_ReadPWDegree(outdata);
        Log.d("ICCardUtil", "============SDK_102=====读密码剩余出错次数==========" + ret);
        if (outdata != null && outdata.length > 0) {
            String cardinfo = bytesToHexString(outdata);
            Log.d("ICCardUtil", "cardinfo :" + cardinfo);
        }
        close();
        return ret;
    }

    /**
     * Changes a 102 card's password: pwd102Str is the card's current password (4 hex characters,
     * verified first), nPwd the new one (6 hex characters).
     */
    public static int modify102Pwd(String nPwd, String pwd102Str) {
        open();
        int checkRet = checkCard(0x35);
        int verifyPwdCode = -1;
        GasCardManager gasCardManager = (GasCardManager) WeiposImpl.as().getService(GasCardManager.class);

        // If no card is detected as 0 or the old password is empty, verifyPwdCode stays -1 and the
        // method closes the reader and returns -1.
        if (checkRet == 0) {
            if (!TextUtils.isEmpty(pwd102Str)) {
                String pwd1 = pwd102Str.substring(0, 2);
                String pwd2 = pwd102Str.substring(2, 4);
                byte[] pwd = {(byte) 0xff, (byte) Integer.parseInt(pwd1, 16), (byte) Integer.parseInt(pwd2, 16)};
                Log.d("ICCardUtil", "==========102==verifyPwdCode:" + pwd[0] + "=====" + pwd[1]);
                verifyPwdCode = gasCardManager.verify(pwd);
                Log.d("ICCardUtil", "==========102==verifyPwdCode:" + verifyPwdCode + "===============");
            }
        }

        int ret;
        if (verifyPwdCode != 0) {
            close();
            return -1;
        }
        byte[] password;
        // The new password is passed as raw bytes with their count, so "123456" sends 3 bytes
        // {0x12, 0x34, 0x56}.
        password = hexString2Bytes(nPwd);
        if (password != null && password.length > 0) {
            String cardinfo = bytesToHexString(password);
            Log.d("ICCardUtil", "cardinfo :" + cardinfo + "=====length:" + password.length);
        }
        ret = gasCardManager.Logic_ModifyPW(password.length, password);
        Log.d("ICCardUtil", "============SDK_102=====修改密码==========" + ret);
        // The reader is closed after the change, and the SDK return code is returned unchanged.
        close();
        return ret;
    }




}
