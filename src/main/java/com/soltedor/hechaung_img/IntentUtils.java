/*
 * Builds an ACTION_VIEW intent that opens the system installer for a downloaded APK file, flagged
 * so a caller that is not an activity can start it.
 */
package com.soltedor.hechaung_img;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class IntentUtils {

	/**
	 * 打开安装界面安装apk的Intent
	 * @param file 下载完成的apk
	 */
	public static Intent getInstallAPKIntent(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
