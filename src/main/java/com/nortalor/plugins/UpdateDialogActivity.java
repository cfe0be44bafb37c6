/*
 * Shows the version-update dialog, adds itself to the application's activity list and listens for
 * download events and for dialog dismissal. The download callbacks do nothing. When the dialog is
 * dismissed and the update is marked forced, it closes the whole application.
 */
package com.nortalor.plugins;

import android.content.DialogInterface;
import android.os.Bundle;

import com.allenliu.versionchecklib.callback.APKDownloadListener;
import com.allenliu.versionchecklib.callback.CommitClickListener;
import com.allenliu.versionchecklib.callback.DialogDismissListener;
import com.allenliu.versionchecklib.core.VersionDialogActivity;
import com.nortalor.base.BaseApplication;

import java.io.File;

public class UpdateDialogActivity extends VersionDialogActivity implements APKDownloadListener, DialogDismissListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseApplication.getInstance().addActivity(this);
		
		setApkDownloadListener(this);
		setDialogDimissListener(this);
		setCommitClickListener(new CommitClickListener() {
			@Override
			public void onCommitClick() {
				System.out.println("dddd");
			}
		});
	}

	@Override
	public void onDownloading(int progress) {
		
	}
	
	@Override
	public void onDownloadFail() {
		
	}
	
	@Override
	public void onDownloadSuccess(File file) {
		
	}
	
	@Override
	public void dialogDismiss(DialogInterface dialog) {
		forceUpdate();
	}
	
	 private void forceUpdate() {
		// getBoolean returns false when isForceUpdate is absent, so without the flag the app keeps
		// running after the dialog is dismissed.
		boolean isForceUpdate = getVersionParamBundle().getBoolean("isForceUpdate");
		if (isForceUpdate) {
			BaseApplication.getInstance().exit();
		}
	}

}
