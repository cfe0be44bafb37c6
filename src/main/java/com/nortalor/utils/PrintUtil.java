/*
 * Formats a JSON array of receipt rows for the device's lattice printer and holds the text helpers
 * the row printer uses. printInfoStr walks the array and hands each object to printLine. printLine
 * dispatches on contenttype to padded text, image, bar code or QR code output, then may add a cut
 * line and a paper feed. The job is submitted once at the end. Image rows block the printing
 * thread on the shared volatile waitFlag until a download callback in printImage clears it, so the
 * image is queued ahead of the rows after it. Alignment padding comes from the width constants and
 * length(), which counts non-ASCII characters twice.
 */
package com.nortalor.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.weipass.pos.sdk.IPrint;
import cn.weipass.pos.sdk.LatticePrinter;

import com.hdl.myhttputils.MyHttpUtils;
import com.hdl.myhttputils.bean.CommCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;

public  class PrintUtil {
	//微POS打印机接口
	public static final int rowSize=384;
	//使用int类型标识字体类型
	//小号
	public static final  int smallSize = 48;
	//中号
	public static final int mediumSize=32;
	//大号
	public static final  int largeSize=24;
	//特大号
	public static final  int extralargeSize=16;
	// 图片下载打印期间置为true，打印线程据此等待
	private static volatile boolean waitFlag=false;

    /**
     * Maps a printer status code to its Chinese message from key alone. Code 7, and any code
     * outside the listed cases, yields an empty string.
     */
    public static String getPrintErrorInfo(int key, String info) {

        String errorInfo="";
        switch (key) {
            case 0:
                errorInfo = "打印机未知错误";
                break;
            case 1:
                errorInfo = "打印机缺纸";
                break;
            case 2:
                errorInfo = "打印机卡纸";
                break;
            case 3:
                errorInfo = "打印完成结束";
                break;
            case 4:
                errorInfo = "打印机高温";
                break;
            case 5:
                errorInfo = "连接打印机成功";
                break;
            case 6:
                errorInfo = "连接打印机失败";
                break;
            case 8:
                errorInfo = "打印失败";
                break;
        }
        return errorInfo;
    }

	/**
	 * Returns the lowercase 32-character hex MD5 of content encoded with the platform default
	 * charset. It returns null when hashing fails, including for null content, because getBytes
	 * then throws inside the try.
	 */
	public static String getStringMD5(String content){
		String MD5String = null;
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9','a', 'b', 'c', 'd', 'e', 'f' };
		try {
			byte[] btInput = content.getBytes();
			// 获得MD5摘要算法的 MessageDigest 对象
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			// 使用指定的字节更新摘要
			mdInst.update(btInput);
			// 获得密文
			byte[] md = mdInst.digest();
			// 把密文转换成十六进制的字符串形式
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// The byte is sign-extended to int, so masking after the unsigned shift keeps only
				// the high nibble; byte 0xA7 (-89) gives 'a' here and '7' on the next line.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			MD5String = new String(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return MD5String;
	}

	public static boolean isLetter(char c) {
		int k = 128;
		// True only for chars 0..127, since integer division by 128 is zero just for those.
		return (int) c / k == 0 ? true : false; // 非ASCII字符（如汉字）占两个字母宽度
	}

	/**
	 * 判断字符串是否为空 包括null,空字符串，"null"
	 * @param str
	 * @return boolean
	 */
	public static boolean isNull(String str){
		// Trims before comparing, so "  " and " NULL " also count as empty.
		if(str==null||str.trim().equals("")||str.trim().equalsIgnoreCase("null")){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Counts display width in half-width units: each character adds 1 and each non-ASCII one adds
	 * another, so "A合" gives 3 and null gives 0. printLineStrByStyle compares this count with the
	 * font's width constant to pad aligned text.
	 */
	public static int length(String s) {
		if (s == null)
			return 0;
		char[] c = s.toCharArray();
		int len = 0;
		for (int i = 0; i < c.length; i++) {
			len++;
			if (!isLetter(c[i])) {
				len++;
			}
		}
		return len;
	}

	// 计算字符串长度：中文字符计1，其他字符计0.5，结果向上取整
	public static double getLength(String longString) {
		if (longString==null)
			return 0 ;
		double valueLength = 0;
		String chinese = "[\u4e00-\u9fa5]";
		for (int i = 0; i < longString.length(); i++) {
			// 获取一个字符
			String temp = longString.substring(i, i + 1);
			// 判断是否为中文字符
			if (temp.matches(chinese)) {
				// 中文字符长度为1
				valueLength += 1;
			} else {
				// 其他字符长度为0.5
				valueLength += 0.5;
			}
		}
		return Math.ceil(valueLength);
	}

	/**
	 * Builds fontSize spaces; a zero or negative count yields an empty string because the loop
	 * never runs, which leaves over-long aligned text unpadded.
	 */
	public static String getBlankBySize(int fontSize) {
		String resultStr = "";
		for (int i = 0; i < fontSize; i++) {
			resultStr += " ";
		}
		return resultStr;
	}
    
    /**
     * Renders the drawable at its intrinsic size into a new bitmap. It uses ARGB_8888 when the
     * drawable is not fully opaque, so transparency survives, and RGB_565 otherwise. A drawable
     * without an intrinsic size reports -1, and createBitmap throws for that.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {  
        int w = drawable.getIntrinsicWidth();  
        int h = drawable.getIntrinsicHeight();  
        Bitmap bitmap = Bitmap  
                .createBitmap(  
                        w,  
                        h,  
                        drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888  
                                : Bitmap.Config.RGB_565);  
        Canvas canvas = new Canvas(bitmap);  
        drawable.setBounds(0, 0, w, h);  
        drawable.draw(canvas);  
        return bitmap;  
    }  

    /** 
     * 把Bitmap转Byte 
     *  
     */  
    public static byte[] bitmap2Bytes(Bitmap bm) {  
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        // PNG is lossless, so the quality argument 100 has no effect; these bytes are what
        // LatticePrinter.printImage receives.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);  
        return baos.toByteArray();  
    }  

	/**
	 * 打印小票
	 * @param latticePrinter
	 * @param jsonArray
	 */
	public static void printInfoStr(final CordovaInterface cordova, final CallbackContext callbackContext, final LatticePrinter latticePrinter, JSONArray jsonArray) {
		// Spacing and a leading feed are set once per job; printLine only queues rows, and the
		// single submitPrint prints them.
		latticePrinter.setLineSpacing(0.2);
		latticePrinter.feed(1);
		JSONObject jsonObject;
		try {
			for(int i=0;i<jsonArray.length();i++) {
				// optJSONObject returns null for a non-object element, and printLine skips null.
				jsonObject = jsonArray.optJSONObject(i);
				printLine(cordova, latticePrinter, jsonObject);
			}

			latticePrinter.printText("\n\n\n\n\n", LatticePrinter.FontFamily.SONG, LatticePrinter.FontSize.MEDIUM, LatticePrinter.FontStyle.NORMAL);
			latticePrinter.submitPrint();
			callbackContext.success("打印完成");
		} catch (Exception e) {
			e.printStackTrace();
			latticePrinter.submitPrint();
			callbackContext.error("打印失败");
		}
	}

	/**
	 * 按单条样式格式打印
	 * @param latticePrinter
	 * @param jsonObject
	 * @throws Exception
	 */
	private static void printLine(CordovaInterface cordova, final LatticePrinter latticePrinter, JSONObject jsonObject) throws Exception {
		// Every row must carry all seven keys even when its type ignores some, because getString
		// and getInt throw on a missing key and abort the whole job in printInfoStr.
		if (jsonObject != null) {
			final String printContent = jsonObject.getString("content");// 要打印的内容
			String locationFlag = jsonObject.getString("position");// 对齐方式
			String fontSize = jsonObject.getString("size");// 字号
			String fontstyle = jsonObject.getString("fontstyle");// 字体样式
			int feedLines = jsonObject.getInt("newlineNum");// 换行
			String plintFlag = jsonObject.getString("cutoffline"); // 是否打印切割线
			String contenttype = jsonObject.getString("contenttype");// 内容类型：0文字 1图片 2条码 3二维码
			if ("0".equals(contenttype)) {
				printLineStrByStyle(latticePrinter, printContent, fontSize, locationFlag, fontstyle);
			} else if ("1".equals(contenttype)) {
				// Cleared first so that an empty image URL falls straight through the wait below.
				waitFlag=false;
				if (!TextUtils.isEmpty(printContent)) {
					waitFlag = true;
					// The download starts from the UI thread while this thread spins. Either
					// callback in printImage clears waitFlag and ends the loop.
					cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							printImage(latticePrinter, printContent);
						}
					});
				}
				while (waitFlag) {
				}
			} else if ("2".equals(contenttype)) {
				latticePrinter.printBarCode(printContent, 500, 80, 73);
			} else if ("3".equals(contenttype)) {
				latticePrinter.printQrCode(printContent, 300, IPrint.Gravity.CENTER);
			}
			// The cut line and the extra feed follow the row whatever its type, including unknown
			// contenttype values that print nothing.
			if ("1".equals(plintFlag)) {
				printCutOffLine(latticePrinter);
			}
			if (feedLines > 0) {
				latticePrinter.feed(feedLines);
			}
		}

	}

	/**
	 * 打印图片
	 *
	 *
	 * @param latticePrinter
	 * @param printContent   图片链接
	 */
	private static void printImage(final LatticePrinter latticePrinter, final String printContent) {
		// Downloads with a 5 s connect timeout and a 30 s read timeout. Both callbacks clear
		// waitFlag, releasing the thread waiting in printLine.
		MyHttpUtils.build()
				.url(printContent)
				.setConnTimeOut(5000)
				.setReadTimeOut(30000)
				.onExecuteDwonload(new CommCallback() {
					@Override
					public void onSucceed(Object o) {
						int index = printContent.lastIndexOf("/");
						String substring = printContent.substring(index);
						File resourceFile = new File(Environment.getExternalStorageDirectory() + "/download", substring);
						// If no file is at that path, nothing is printed, but the flag is still
						// cleared.
						if (resourceFile.exists()) {
							Bitmap nBitmap = BitmapUtils.compressBitmap(Environment.getExternalStorageDirectory() + "/download/" + substring, 150);
							latticePrinter.printImage(bitmap2Bytes(nBitmap), IPrint.Gravity.CENTER);
						}
						Log.d("aaaaa", "====download:" + o.toString());
						waitFlag = false;
						// Deleted after its bytes are queued; delete on a missing file just
						// returns false.
						resourceFile.delete();
					}

					@Override
					public void onFailed(Throwable throwable) {
						waitFlag = false;
					}
				});
	}

	/**
	 * 打印一行非二维码文字
	 * @param latticePrinter
	 * @param printContent 内容
	 * @param sizeFlag  字号
	 * @param locationFlag  对齐方式
	 * @param boldflag  加粗
	 */
	private static void printLineStrByStyle(LatticePrinter latticePrinter,String printContent,String sizeFlag,String locationFlag,String boldflag) {
		// Blank content, or "null" in any case, prints nothing, not even an empty line.
		if (printContent!=null&&!"".equals(printContent.trim())&&!"NULL".equals(printContent.trim().toUpperCase())) {
			LatticePrinter.FontSize fontSize=null;
			// An unrecognised sizeFlag leaves fontSize null and pads with the medium width of 32.
			int blankSize=mediumSize;
			if ("0".equals(sizeFlag)) {
				fontSize=LatticePrinter.FontSize.MEDIUM;
				blankSize=mediumSize;
			}else if("1".equals(sizeFlag)){
				fontSize=LatticePrinter.FontSize.SMALL;
				blankSize = smallSize;
			}else if ("2".equals(sizeFlag)) {
				fontSize=LatticePrinter.FontSize.LARGE;
				blankSize = largeSize;
			}else if ("3".equals(sizeFlag)) {
				fontSize=LatticePrinter.FontSize.EXTRALARGE;
				blankSize = extralargeSize;
			}
			LatticePrinter.FontStyle fontStyle;
			// Any boldflag other than "0" or "1" selects italic.
			if ("0".equals(boldflag)) {
				fontStyle=LatticePrinter.FontStyle.NORMAL;
			}else if ("1".equals(boldflag)) {
				fontStyle=LatticePrinter.FontStyle.BOLD;
			}else {
				fontStyle=LatticePrinter.FontStyle.ITALIC;
			}
			String contentStr = printContent;
			if ("1".equals(locationFlag)) {
				// Centering pads with half the free width, truncated. Medium font (32) with "合计"
				// (length 4) gives 14 spaces, and right alignment below gives 28. Text wider than
				// the font width gets a negative count and no padding.
				int strSize=(int)((blankSize-length(printContent))/2.0);
				contentStr=getBlankBySize(strSize)+printContent;
			}else if ("2".equals(locationFlag)) {
				int strSize=blankSize-length(printContent);
				contentStr=getBlankBySize(strSize)+printContent;
			}
			latticePrinter.printText(contentStr+"\n", LatticePrinter.FontFamily.SONG, fontSize, fontStyle);
		}
	}
	
	/**
	 * 打印切割线，小号加粗 "_ "
	 * @param latticePrinter
	 */
	private static void printCutOffLine(LatticePrinter latticePrinter) {
       // 24 pairs of "_ " make 48 characters, matching smallSize, the width used to pad small-font
       // text.
       String mediumSpline="";
       for (int i = 0; i <largeSize; i++) {
            mediumSpline+="_"+" ";
		}
		latticePrinter.printText(mediumSpline+"\n",LatticePrinter.FontFamily.SONG, LatticePrinter.FontSize.SMALL, LatticePrinter.FontStyle.BOLD);
	}
}
