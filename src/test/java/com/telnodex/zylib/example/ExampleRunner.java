/*
 * Starts ExampleGameActivity through Robolectric, waits until it has both its parameters and its
 * images, then prints the parameters, the review status, the pushed and default games held by the
 * ZYGameServer singleton, the downloaded image files and the activity's view tree, and finally
 * tears the activity down.
 */
package com.telnodex.zylib.example;

import android.view.View;
import android.view.ViewGroup;

import com.telnodex.zylib.GameTestBase;
import com.telnodex.zylib.ZYGameInfo;
import com.telnodex.zylib.ZYGameServer;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example game against the stand-in game server and prints what the game got.
 * Not a test: run it with mvn -q test -Dtest=ExampleRunner
 */
public class ExampleRunner extends GameTestBase {

	@Test
	public void run() throws Exception {
		// Sends the Android log output to the console, so the library's log lines appear among the
		// printed results.
		ShadowLog.stream = System.out;
		ActivityController<ExampleGameActivity> controller = Robolectric.buildActivity(ExampleGameActivity.class).setup();
		ExampleGameActivity game = controller.get();
		waitFor("parameters", () -> game.params != null);
		waitFor("images", () -> imagesDownloaded(server, game));

		System.out.println("== parameters: " + game.params);
		System.out.println("== review status: " + game.paramOnline.isReviewStatus());
		ZYGameServer gameServer = ZYGameServer.getInstance();
		for (String zyno : gameServer.getGameZynoArray()) print("pushed game", gameServer.getGameInfoDic().get(zyno));
		for (String zyno : gameServer.getDefaultArray()) print("default game", gameServer.getGameInfoDic().get(zyno));
		// The image folder is taken as the parent of the path that getFilePath gives for a dummy
		// name. listFiles returns the files in no set order, so they are sorted to make the output
		// the same on every run.
		File[] images = new File(gameServer.getFilePath("x")).getParentFile().listFiles();
		Arrays.sort(images);
		for (File image : images) System.out.println("== image: " + image.getName() + " " + image.length() + " bytes");
		printViews((ViewGroup) game.findViewById(android.R.id.content), "");

		// Ends the activity's lifecycle before the test returns.
		controller.pause().stop().destroy();
	}

	private static void print(String what, ZYGameInfo info) {
		System.out.println("== " + what + ": " + info.zyno + " " + info.scheme + " " + info.url);
	}

	/**
	 * Prints the views depth-first, each child indented two spaces deeper than its parent. The
	 * sizes come from the layout parameters, so -1 means MATCH_PARENT and -2 means WRAP_CONTENT.
	 */
	private static void printViews(View view, String indent) {
		System.out.println("== view: " + indent + view.getClass().getSimpleName() + " at " + view.getX() + "," + view.getY()
				+ " size " + view.getLayoutParams().width + "x" + view.getLayoutParams().height);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
