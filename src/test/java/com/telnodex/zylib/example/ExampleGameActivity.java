/*
 * Sample Activity showing the order in which a game uses zylib. ZYParamOnline is created first
 * with the game's key, and the content frame goes to ZYAdGameShow. The circle and triangle are
 * shown inside the initParam callback, once parameters such as ZYAdgame are known. loadGameServer
 * loads the promoted games and reports claimed rewards. onResume, back presses and onDestroy are
 * forwarded to zylib.
 */
package com.telnodex.zylib.example;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.telnodex.zylib.ZYAdGameShow;
import com.telnodex.zylib.ZYAwardInfo;
import com.telnodex.zylib.ZYGameServer;
import com.telnodex.zylib.ZYParamOnline;

import java.util.ArrayList;
import java.util.HashMap;

/** A game's Activity, using zylib the way a game does. */
public class ExampleGameActivity extends Activity {
	public static final String TELNODEX_KEY = "zyexample";

	public ZYParamOnline paramOnline;
	/**
	 * These fields are written from zylib callbacks that may run off the main thread, and read
	 * from elsewhere, hence volatile.
	 */
	public volatile HashMap<String, String> params;
	public volatile ArrayList<ZYAwardInfo> awards;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout content = new FrameLayout(this);
		setContentView(content);

		paramOnline = new ZYParamOnline(this, TELNODEX_KEY);
		ZYAdGameShow.getInstance().showAdGame(content);
		paramOnline.initParam(dict -> {
			params = new HashMap<>(dict);
			ZYAdGameShow.getInstance().showCircle(new PointF(0.8f, 0.1f), 1);
			ZYAdGameShow.getInstance().showTriangle(0, 1);
		});
		ZYGameServer.getInstance().loadGameServer("example", list -> awards = list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		paramOnline.onResume();
	}

	@Override
	public void onBackPressed() {
		ZYAdGameShow.getInstance().onBackPressed();
	}

	@Override
	protected void onDestroy() {
		paramOnline.onDestroy();
		super.onDestroy();
	}
}
