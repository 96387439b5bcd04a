/*
 * Downloads one APK from the start intent's download_url extra into the Download folder of
 * external storage, named by the apkName extra, then passes the saved path to
 * ZYGameServer.installApk. onStartCommand only enqueues the request. The callback streams the body
 * to the file on OkHttp's thread and calls stopSelf with that start's startId on every outcome;
 * Android ignores that call while a newer start is pending.
 */
package com.telnodex.zylib;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载互推游戏的APK到外部存储的Download目录，下载完成后安装
 */
public class DownloadRecommdAppService extends Service {

	/**
	 * One client serves every start of this service instance, so overlapping downloads share its
	 * connection pool.
	 */
	private OkHttpClient client = new OkHttpClient();

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only ever started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		String url = intent.getStringExtra("download_url");
		String gameName = intent.getStringExtra("gameName");
		final File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Download/" + intent.getStringExtra("apkName"));
		Log.d("互推", "开始下载" + gameName + ":" + url);

		client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.d("互推", "下载失败 - " + e);
				stopSelf(startId);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (!response.isSuccessful()) {
					Log.e("互推", "下载失败 - " + response.code());
					response.close();
					stopSelf(startId);
					return;
				}
				// The Download folder may not exist yet. If mkdirs fails, the FileOutputStream
				// below throws, and the catch handles it.
				file.getParentFile().mkdirs();
				byte[] buf = new byte[2048];
				int len = 0;
				// try-with-resources closes both streams on every path. Closing the body stream
				// also releases the response.
				try (InputStream is = response.body().byteStream(); FileOutputStream fos = new FileOutputStream(file)) {
					while ((len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
					}
				} catch (IOException e) {
					// 下载中断，删除不完整的文件
					Log.e("互推", "下载失败 - " + e);
					// A partial file is removed because jumpToDownUrl offers to install any file
					// that exists at this path. A truncated APK would otherwise be offered.
					file.delete();
					stopSelf(startId);
					return;
				}
				ZYGameServer.installApk(DownloadRecommdAppService.this, file.getPath());
				stopSelf(startId);
			}
		});
		// START_NOT_STICKY keeps a killed process from restarting the service, so onStartCommand
		// is never called with a null intent from a restart.
		return START_NOT_STICKY;
	}
}
