/*
 * Shows a one-time prompt asking the player to rate the app. Its positive button opens the app's
 * own store page. onResume checks a boolean in a private preferences file and sets it before
 * building the dialog. Because of that order, the prompt counts as asked even if it is cancelled,
 * dismissed or never reached on screen, so it appears at most once per install.
 */
package com.telnodex.zylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * 评价提示：每次安装只询问一次
 */
public class ZYIosRateApp {

	private Activity _activity = null;
	private final String ZYSTORE_RATE = "zyrateasked";

	public ZYIosRateApp(Activity activity) {
		_activity = activity;
	}

	public void onResume() {
		SharedPreferences settings = _activity.getSharedPreferences("TelnoDex", Context.MODE_PRIVATE);
		if (settings.getBoolean(ZYSTORE_RATE, false)) return;
		settings.edit().putBoolean(ZYSTORE_RATE, true).apply();

		new AlertDialog.Builder(_activity)
			.setTitle("评价游戏")
			.setMessage("喜欢这个游戏吗？请给我们一个评价吧！")
			.setPositiveButton("去评价",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The running app's own package name is used, so each game that
							// includes this code opens its own page.
							Uri uri = Uri.parse("market://details?id=" + _activity.getPackageName());
							_activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
						}
					})
			.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					}).create().show();
	}
}
