/*
 * Covers ZYGameServer against GameServerStub: loading and caching the pushed and default lists
 * with their images, removing an image that was replaced, listing and claiming download rewards
 * after a lost token, reporting jumps, the branches of jumpToDownUrl, and the download service.
 * Dialogs appear after network callbacks, so waitForDialog polls until the latest AlertDialog has
 * the expected title.
 */
package com.telnodex.zylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ZYGameServerTest extends GameTestBase {

	private static File imageFile(String name) {
		// getFilePath maps an image's file name to its place in the app's images folder under
		// Download.
		return new File(ZYGameServer.getInstance().getFilePath(name));
	}

	private static AlertDialog waitForDialog(String title) throws InterruptedException {
		// The title must match, not just any dialog being present, because onResume can also raise
		// the rate prompt as an AlertDialog.
		waitFor(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void loadGameServerStoresTheListsAndImagesAndANewStartReloadsThem() throws Exception {
		startGame();
		assertEquals(Arrays.asList("zy1001", "zy1002"), ZYGameServer.getInstance().getGameZynoArray());
		assertEquals(Arrays.asList("zy2001", "zy2002"), ZYGameServer.getInstance().getDefaultArray());
		assertTrue(imageFile("tower_img.png").getPath().contains("/Download/images/"));

		server.stop();
		// With the server stopped, a new ZYParamOnline still reports both lists and the game
		// fields, so they come from local storage.
		new ZYParamOnline(activity, KEY);
		assertEquals(Arrays.asList("zy1001", "zy1002"), ZYGameServer.getInstance().getGameZynoArray());
		assertEquals(Arrays.asList("zy2001", "zy2002"), ZYGameServer.getInstance().getDefaultArray());
		ZYGameInfo tower = ZYGameServer.getInstance().getGameInfoDic().get("zy1001");
		assertEquals("塔防英雄", tower.scheme);
		assertEquals(50, tower.reward);
		assertEquals("20100125", tower.pushdate);
	}

	@Test
	public void aChangedImageRemovesTheOldFile() throws Exception {
		startGame();
		assertTrue(imageFile("tower_img.png").exists());
		// Pointing the game at a different image makes the next load delete the old file and store
		// the new URL.
		server.data.getJSONArray("pushList").getJSONObject(0).put("img", server.url + "/files/puzzle_img.png");
		ZYGameServer.getInstance().loadGameServer("test", null);
		waitFor("the old image removed", () -> !imageFile("tower_img.png").exists());
		assertEquals(server.url + "/files/puzzle_img.png", ZYGameServer.getInstance().getGameInfoDic().get("zy1001").img);
	}

	@Test
	public void rewardsAreListedClaimedAndHandedOnAfterATokenExpired() throws Exception {
		ZYParamOnline online = startGame();
		// The server now rejects the old token. Two logins show that zylib logged in again and
		// then fetched the rewards.
		server.forgetTokens();
		online.onResume();
		AlertDialog dialog = waitForDialog("下载奖励");
		assertEquals(2, server.logins.get());
		ListView list = (ListView) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0);
		assertEquals(2, list.getAdapter().getCount());
		// A recycled row shows its new reward.
		LinearLayout row = (LinearLayout) list.getAdapter().getView(0, null, list);
		list.getAdapter().getView(1, null, list);
		// Row 0's view is passed back as convertView for position 1. It must then show position
		// 1's reward name and amount, not position 0's.
		list.getAdapter().getView(1, row, list);
		assertEquals("金币", ((TextView) row.getChildAt(1)).getText().toString());
		assertEquals("200", ((TextView) row.getChildAt(2)).getText().toString());

		// The negative button claims the rewards. awardCall receives both, in the server's order,
		// with their fields filled.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("the claimed rewards", () -> awards != null);
		assertEquals(2, awards.size());
		assertEquals(1, awards.get(0).rid);
		assertEquals(50, awards.get(0).reward);
		assertEquals("钻石", awards.get(0).rewardName);
		assertEquals("coin", awards.get(1).rewardId);

		ShadowAlertDialog.reset();
		online.onResume();
		waitFor("the second reward list", () -> ShadowLog.getLogsForTag("互推").stream()
				.filter(l -> l.msg.startsWith("getReward<=")).count() == 2);
		// Idling lets any dialog posted after the response appear before the null check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void jumpToDownloadReachesTheServerAndRegisterTestRegistersThatGame() throws Exception {
		startGame();
		ZYGameServer.getInstance().jumpToDownload("zy1001");
		waitFor("the jump", () -> server.jumps.getOrDefault("zy1001", 0) == 1);

		ZYGameServer.getInstance().registerTest();
		waitForDialog("测试注册成功");
		// registerTest logs in again, which is the second login, and shows its success dialog.
		assertEquals(2, server.logins.get());
	}

	@Test
	public void jumpToDownUrlOpensTheMarketOrSaysInstalledOrInstallsOrDownloads() throws Exception {
		startGame();
		ZYGameServer gameServer = ZYGameServer.getInstance();
		// zy1002 takes the store-page branch and opens the market view for its package.
		gameServer.jumpToDownUrl(gameServer.getGameInfoDic().get("zy1002"));
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.telnodex.demo.puzzle", market.getDataString());

		ZYGameInfo tower = gameServer.getGameInfoDic().get("zy1001");
		// zy1001 has no APK on disk and is not installed, so the download service starts with its
		// url, apkName and gameName, and a toast appears.
		gameServer.jumpToDownUrl(tower);
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(DownloadRecommdAppService.class.getName(), service.getComponent().getClassName());
		assertEquals(tower.url, service.getStringExtra("download_url"));
		assertEquals("tower.apk", service.getStringExtra("apkName"));
		assertEquals("塔防英雄", service.getStringExtra("gameName"));
		assertEquals("塔防英雄正在下载", ShadowToast.getTextOfLatestToast());

		File apk = new File(Environment.getExternalStorageDirectory(), "Download/tower.apk");
		apk.getParentFile().mkdirs();
		// A one-byte file is enough to take the install branch. The file's existence alone decides
		// this, which is why the service deletes partial downloads.
		Files.write(apk.toPath(), new byte[] {1});
		gameServer.jumpToDownUrl(tower);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertNull(shadowOf(activity).getNextStartedService());

		PackageInfo installed = new PackageInfo();
		installed.packageName = tower.packageName;
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = tower.packageName;
		// Once the package manager knows the package, only a toast appears and no activity starts.
		shadowOf(activity.getPackageManager()).installPackage(installed);
		gameServer.jumpToDownUrl(tower);
		assertEquals("您已经安装这个应用了", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theDownloadServiceSavesTheApkAndInstallsItButNotAFailedOne() throws Exception {
		startGame();
		ZYGameServer.getInstance().jumpToDownUrl(ZYGameServer.getInstance().getGameInfoDic().get("zy1001"));
		Intent intent = shadowOf(activity).getNextStartedService();
		// The service is driven by hand with the intent that jumpToDownUrl produced. stopSelf, the
		// service's last step on every path, marks the end of the download.
		ServiceController<DownloadRecommdAppService> controller = Robolectric.buildService(DownloadRecommdAppService.class, intent);
		controller.create().startCommand(0, 1);
		waitFor("the download", () -> shadowOf(controller.get()).isStoppedBySelf());
		File apk = new File(Environment.getExternalStorageDirectory(), "Download/tower.apk");
		// The saved APK must equal the served file byte for byte.
		assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/files/tower.apk").toPath()), Files.readAllBytes(apk.toPath())));
		Intent install = shadowOf(controller.get()).getNextStartedActivity();
		assertNotNull(install);
		assertEquals(apk.getPath(), install.getData().getPath());

		// The same intent now points to a file the server does not have. No file may be left
		// behind, and no install may start.
		intent.putExtra("download_url", server.url + "/files/missing.apk").putExtra("apkName", "missing.apk");
		ServiceController<DownloadRecommdAppService> failed = Robolectric.buildService(DownloadRecommdAppService.class, intent);
		failed.create().startCommand(0, 2);
		waitFor("the failed download", () -> shadowOf(failed.get()).isStoppedBySelf());
		assertFalse(new File(apk.getParentFile(), "missing.apk").exists());
		assertNull(shadowOf(failed.get()).getNextStartedActivity());
	}
}
