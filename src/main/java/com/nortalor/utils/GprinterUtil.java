/*
 * Turns a JSON print job into one ESC/POS command stream and sends it to printer connection slot
 * 0. print checks that slot's connection, moves to the Cordova thread pool and schedules a single
 * send one second later on a one-thread scheduler; if there is no connection, it only shows a
 * toast on the UI thread. sendToPrintAll parses the job's contentList into GprinterInfo entries.
 * For each entry it sets justification and print modes, adds an optional separator line and then
 * adds text, image, barcode or QR content. Images are downloaded on the main thread while the
 * printing thread spins on the static waitFlag until a callback clears it and leaves the result in
 * the bitmap field.
 */
package com.nortalor.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.seltaza.OutworkCloud.R;
import com.hdl.myhttputils.MyHttpUtils;
import com.hdl.myhttputils.bean.CommCallback;
import com.nortalor.base.BaseApplication;
import com.nortalor.entity.GprinterInfo;
import com.nortalor.plugins.GpriterPlugin;
import com.nortalor.utils.bluetooth.DeviceConnFactoryManager;
import com.nortalor.utils.bluetooth.PrinterCommand;
import com.nortalor.utils.bluetooth.ThreadFactoryBuilder;
import com.tools.command.EscCommand;
import com.tools.command.LabelCommand;

import java.io.File;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;

public class GprinterUtil {

	private static final int IMG_WIDTH = 200;

	private static final String TAG = GpriterPlugin.class.getSimpleName();
	// 图片下载完成前为 true，打印线程会等待其变为 false
	private static volatile boolean waitFlag = false;
	/**
	 * Sets how many times the scheduled task sends the job. The constructor sets it to 1 and the
	 * task sets it to 0 after sending, so a second print call on the same instance sends nothing.
	 */
	private int counts = 0;
	/**
	 * Index into the connection manager array. It is never changed, so every job goes to slot 0.
	 */
	private int id = 0;

	public CordovaInterface cordova;
	public CallbackContext cbCtx = null;
	public String printArgs;

	public GprinterUtil(CordovaInterface cordova, CallbackContext cbCtx, String printArgs) {
			super();
			this.cordova = cordova;
			this.cbCtx = cbCtx;
			this.printArgs = printArgs;
		this.counts = 1;
	}

	/**
	 * 打印小票
	 */
	public void print() {
		if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null
				&& DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
			// 连接成功
			cordova.getThreadPool().execute(new Runnable() {

				@Override
				public void run() {
					// The connection is checked again on the pool thread because its state can
					// change between the check in print and this run.
					if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null
							&& DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
						ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder("MainActivity_sendContinuity_Timer");
						ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(1,threadFactoryBuilder);
						// The Runnable is wrapped in a thread from the same factory and scheduled
						// as a plain task. The scheduler's worker then calls its run method after
						// the 1000 ms delay.
						scheduledExecutorService.schedule(threadFactoryBuilder.newThread(new Runnable() {

							@Override
							public void run() {
								for (int i = 0; i < counts; i++) {
									// Only a printer in ESC command mode gets the job; in any
									// other mode the loop passes without sending.
									if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
														.getCurrentPrinterCommand() == PrinterCommand.ESC) {
										Log.d("aaaa","============ sendReceiptWithResponse()============");
										sendToPrintAll();
									}
								}
								counts = 0;
							}
						}), 1000, TimeUnit.MILLISECONDS);
						// The scheduled send still runs; the scheduler's thread ends after it.
						scheduledExecutorService.shutdown();

					}

				}
			});
		} else {
			// 连接失败
			cordova.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ToastUtils.toast(cordova.getActivity(),BaseApplication.getInstance().getResources().getString(R.string.str_cann_printer));
				}
			});
		}
	}

	private void sendToPrintAll() {
		// printArgs must be a JSON object whose contentList field holds an array of print entries.
		// If that list parses to null or is empty, the callback gets an error and the plugin's
		// printing flag is cleared, and nothing is sent.
		JSONObject object = JSON.parseObject(printArgs);
		waitFlag = false;
		List<GprinterInfo> infos = JSON.parseArray(object.getString("contentList"), GprinterInfo.class);
		if(infos!=null && infos.size()>0){
			// 初始化一个esc指令的对象
			EscCommand esc = new EscCommand();
			esc.addInitializePrinter();
			for (GprinterInfo printInfo : infos) {
				Log.d("aaaa","========1======printInfo:"+printInfo+"============================");
				// Feeds the given number of lines before the entry. The count is cast to a byte,
				// so for example 300 becomes 44.
				if(printInfo.getNewlineNum() != 0){
					// 打印并走纸若干行
					esc.addPrintAndFeedLines((byte) printInfo.getNewlineNum());
				}
				esc.addSelectJustification(getAlginParams(printInfo));
				// The getters turn on both double width and double height for size 1 and bold for
				// fontstyle 1; other values leave these off. Font B is always used.
				esc.addSelectPrintModes(EscCommand.FONT.FONTB, getBold(printInfo) , getFontSizeBigEnable(printInfo), getFontSizeBigEnable(printInfo), EscCommand.ENABLE.OFF);

				// printLine selects plain mode, and that mode also applies to this entry's content
				// that follows, overriding the size and bold set above.
				if(isPrintCutoff(printInfo)){
					printLine(esc);
				}
				Log.d("aaaa","========2===printInfo.getContenttype():"+printInfo.getContenttype()+"=============================");
				switch (printInfo.getContenttype()){
					case 0: //打印文本
						printText(esc,printInfo);
						break;
					case 1:  //打印图片
						Log.e("TAG", "11111" + Thread.currentThread().getName());
						waitFlag = true;
						printImg(esc,printInfo);
						// Busy-waits on the volatile flag until a download callback, or printImg's
						// empty-content branch, clears it. Because the callbacks write bitmap
						// before the volatile write to the flag, this volatile read makes that
						// bitmap visible here.
						while (waitFlag) {
						}
						// A failed or skipped download leaves bitmap null, and the entry then adds
						// nothing.
						if (bitmap != null) {
							esc.addRastBitImage(bitmap, IMG_WIDTH, 0);
						}
						break;
					case 2:  //打印条形码
						printBarcode(esc,printInfo);
						break;
					case 3:  //打印二维码
						Log.d("aaaa","========3==============printQRcode==================");
						printQRcode(esc,printInfo);
						break;
					default:
						printText(esc,printInfo);
						break;
				}
			}
			// 开钱箱
			esc.addGeneratePlus(LabelCommand.FOOT.F5, (byte) 255, (byte) 255);
			// Two lines are fed after the last entry, then a status query and a raw user command
			// are appended, and the whole buffer is sent in one call.
			esc.addPrintAndFeedLines((byte) 2);
			esc.addQueryPrinterStatus();
			esc.addUserCommand(new byte[]{0x1D, 0x72, 0x01});
			// 获取用于发送给打印机的打印指令
			Vector<Byte> datas = esc.getCommand();
			DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(datas);
		}else {
			cbCtx.error("数据异常");
			GpriterPlugin.isPrinting = false;
		}
	}

	/**
	 * 打印一条线
	 */
	private void printLine(EscCommand esc) {
		esc.addSelectPrintModes(EscCommand.FONT.FONTB, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
		esc.addText("----------------------------------------------------------------");
		esc.addPrintAndLineFeed();
	}

	/**
	 * 打印二维码
	 */
	private static void printQRcode(EscCommand esc,GprinterInfo printInfo) {
		esc.addSelectErrorCorrectionLevelForQRCode((byte) 0x31);
		esc.addSelectSizeOfModuleForQRCode((byte) 8);
		esc.addStoreQRCodeData(printInfo.getContent());
		esc.addPrintQRCode();
		esc.addPrintAndLineFeed();
	}

	/**
	 * 打印条形码
	 */
	private static void printBarcode(EscCommand esc,GprinterInfo printInfo) {
		esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.BELOW);
		esc.addSetBarcodeHeight((byte) 60);
		esc.addSetBarcodeWidth((byte) 1);
		esc.addCODE128(esc.genCodeB(printInfo.getContent())); // 打印Code128码
		esc.addPrintAndLineFeed();
	}

	/**
	 * Written by the download callbacks and read by sendToPrintAll after waitFlag clears. It holds
	 * only the most recent image.
	 */
	private Bitmap bitmap;
	/**
	 * 打印图片
	 */
	public void printImg(EscCommand esc,GprinterInfo printInfo) {
		waitFlag = true;
		// An earlier image is not printed again when this one fails.
		bitmap = null;
		final String printContent = printInfo.getContent();
		Log.d("aaaa","********************=== printImg ===******printContent:"+printContent+"*************");
		if(printContent!=null && !printContent.equals("")){
			//判断当前线程是主线程
			if(Looper.myLooper() == Looper.getMainLooper()){
				MyHttpUtils.build()
						.url(printContent)
						.setConnTimeOut(5000)
						.setReadTimeOut(30 * 1000)
						.onExecuteDwonloadNew(new CommCallback() {
													@Override
													public void onSucceed(Object t) {
														if(TextUtils.isEmpty(printContent)){
															Log.d("aaaa","******************* 打印内容为空 **********");
														}else {
															int charIndex = printContent.lastIndexOf("/");
															// fileName keeps the leading slash; for example,
															// content ending in img/logo.png gives /logo.png,
															// which File resolves to download/logo.png under
															// external storage.
															String fileName = printContent.substring(charIndex);
															File file = new File(Environment.getExternalStorageDirectory() + "/download", fileName);
															if (file.exists()) {
																// The file is decoded through BitmapUtils with
																// IMG_WIDTH of 200 and drawn over white, and only
																// then is the downloaded file deleted.
																bitmap = BitmapUtils.compressBitmap(Environment.getExternalStorageDirectory() + "/download/" + fileName, IMG_WIDTH);
																bitmap = BitmapUtils.drawBg4Bitmap(Color.parseColor("#ffffff"), bitmap);
																file.delete();
															}
														}
														// The flag is cleared only after the bitmap has been
														// decoded and given a white background, so the waiting
														// thread reads a finished image; with no file where it
														// is looked for, printing goes on without it.
														waitFlag = false;
													}

													@Override
													public void onFailed(Throwable e) {
														// A failed download still clears the flag, so the
														// printing thread stops waiting and leaves the image
														// out.
														waitFlag = false;
													}
												});
			}else {
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(new Runnable() {
						@Override
						public void run() {
							MyHttpUtils.build()
									.url(printContent)
									.setConnTimeOut(5000)
									.setReadTimeOut(30 * 1000)
									.onExecuteDwonloadNew(new CommCallback() {
										@Override
										public void onSucceed(Object t) {
											int charIndex = printContent.lastIndexOf("/");
											String fileName = printContent.substring(charIndex);
											File file = new File(Environment.getExternalStorageDirectory() + "/download", fileName);
											if (file.exists()) {
												bitmap = BitmapUtils.compressBitmap(Environment.getExternalStorageDirectory() + "/download/" + fileName, IMG_WIDTH);
												bitmap = BitmapUtils.drawBg4Bitmap(Color.parseColor("#ffffff"), bitmap);
												file.delete();
											}
											waitFlag = false;
										}

										@Override
										public void onFailed(Throwable e) {
											waitFlag = false;
										}
									});
						}
				});
			}
		}else {
			// Empty content clears the flag at once, so the waiting loop ends and no image is
			// added.
			waitFlag = false;
		}
	}

	/**
	 * 打印文字
	 */
	private void printText(EscCommand esc,GprinterInfo printInfo) {
		esc.addText(printInfo.getContent());
		esc.addPrintAndLineFeed();
	}

	private static EscCommand.ENABLE getFontSizeBigEnable(GprinterInfo gprinterInfo) {
		if(gprinterInfo.getSize() == 1){  //字体大
			return EscCommand.ENABLE.ON;
		}else {  //字体小
			return EscCommand.ENABLE.OFF;
		}
	}

	private static EscCommand.ENABLE getBold(GprinterInfo gprinterInfo) {
		if(gprinterInfo.getFontstyle() == 1){  //加粗
			return EscCommand.ENABLE.ON;
		}else {
			return EscCommand.ENABLE.OFF;
		}
	}

	private static boolean isPrintCutoff(GprinterInfo printInfo){
		return printInfo.getCutoffline()==1?true:false;
	}

	private EscCommand.JUSTIFICATION getAlginParams(GprinterInfo align){
		EscCommand.JUSTIFICATION alignEnum = EscCommand.JUSTIFICATION.LEFT;
		// Position 0 is left, 1 is center and 2 is right; any other value keeps the left default.
		switch (align.getPosition()){
			case 0:
				alignEnum = EscCommand.JUSTIFICATION.LEFT;
				break;
			case 1:
				alignEnum = EscCommand.JUSTIFICATION.CENTER;
				break;
			case 2:
				alignEnum = EscCommand.JUSTIFICATION.RIGHT;
				break;
			default:
				break;
		}
		return  alignEnum;
	}

}
