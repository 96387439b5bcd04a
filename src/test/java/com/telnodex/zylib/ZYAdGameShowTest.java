/*
 * Exercises ZYAdGameShow's views on the activity's content frame: the full-screen ViewPager of
 * promoted games, the circle button and the triangle button, after startGame has loaded
 * GameServerStub's default lists. Helpers find the single added view of a class, move the pager to
 * a page, and sum a counter from the statistics table, which is how the tests see that a show or
 * click was recorded. The circle and triangle pick their game at random, so some tests repeat
 * showing, capped at sixty tries.
 */
package com.telnodex.zylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.telnodex.zylib.manager.DBManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ZYAdGameShowTest extends GameTestBase {
	private ViewGroup parent;
	private ZYAdGameShow show;

	private void startShow() throws Exception {
		startGame();
		// This frame is what showAdGame receives. Every view zylib adds becomes a direct child of
		// it, which is what only() searches.
		parent = activity.findViewById(android.R.id.content);
		show = ZYAdGameShow.getInstance();
		show.showAdGame(parent);
	}

	/** The one view of that class beside the game's own, or null; fails if there are two. */
	private <T extends View> T only(Class<T> type) {
		// Idling first makes views added by posted runnables visible before the search.
		shadowOf(Looper.getMainLooper()).idle();
		T found = null;
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (type.isInstance(parent.getChildAt(i))) {
				// A second match fails the test, so any call that stacks a duplicate pager or
				// button is caught.
				assertNull("a second " + type.getSimpleName(), found);
				found = type.cast(parent.getChildAt(i));
			}
		}
		return found;
	}

	private ViewPager bigMap() {
		return only(ViewPager.class);
	}

	private ImageView button() {
		// The circle and triangle are the only ImageViews added directly to the frame. The pager's
		// images sit inside the ViewPager and are not matched.
		return only(ImageView.class);
	}

	private ViewGroup page(ViewPager pager, int position) {
		pager.setCurrentItem(position);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// ViewPager keeps neighbouring pages as children in no fixed order, so a page is
			// identified by its left edge. With a width of 480, page 2 starts at 960.
			if (pager.getChildAt(i).getLeft() == position * pager.getWidth()) {
				return (ViewGroup) pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page " + position);
	}

	private static int count(String zyno, String counter) throws Exception {
		JSONArray rows = DBManager.shareManager().loadStatistics();
		int sum = 0;
		for (int i = 0; i < rows.length(); i++) {
			// One game's counter can be spread over several rows, split by date and type, so the
			// matching rows are summed.
			if (rows.getJSONObject(i).getString("pushZyno").equals(zyno)) sum += rows.getJSONObject(i).getInt(counter);
		}
		return sum;
	}

	@Test
	public void showDirectOpensOnePagePerPushedGameThenTheMoreGamesPage() throws Exception {
		startShow();
		show.showDirect();
		// A second showDirect must not add another pager; only() would fail on two.
		show.showDirect();
		ViewPager pager = bigMap();
		// Two pushed games plus the more-games page make three pages.
		assertEquals(3, pager.getAdapter().getCount());
		ViewGroup tower = page(pager, 0);
		assertEquals(4, tower.getChildCount());
		for (int i = 0; i < tower.getChildCount(); i++) {
			// A loaded drawable with a positive intrinsic width shows that the image was read from
			// the downloaded file.
			assertTrue(((ImageView) tower.getChildAt(i)).getDrawable().getIntrinsicWidth() > 0);
			assertTrue(tower.getChildAt(i).getLayoutParams().width > 0);
		}
		assertEquals(3, page(pager, 1).getChildCount());
		// On the more-games page, the third child is the list of default games, one row per game.
		ListView list = (ListView) page(pager, 2).getChildAt(2);
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void theCloseButtonAndBackRemoveTheBigMapAndTheCircleComesBack() throws Exception {
		startShow();
		show.showDirect();
		// Child 1 of a game page is its close button.
		page(bigMap(), 0).getChildAt(1).performClick();
		assertNull(bigMap());
		show.showDirect();
		assertNotNull(bigMap());
		show.onBackPressed();
		assertNull(bigMap());

		// The circle stands at the screen's centre. Clicking it swaps the circle for the pager,
		// and back swaps them again.
		show.showCircle(new PointF(0.5f, 0.5f), 1);
		button().performClick();
		assertNotNull(bigMap());
		assertNull(button());
		show.onBackPressed();
		assertNull(bigMap());
		assertNotNull(button());
	}

	@Test
	public void theCircleStandsAtItsPlaceInItsSizeAndHides() throws Exception {
		startShow();
		Display display = activity.getWindowManager().getDefaultDisplay();
		show.showCircle(new PointF(0.25f, 0.5f), 1);
		ImageView small = button();
		// PointF holds fractions of the display size. A width of 480 at x 0.25 places the button
		// at 120 px.
		assertEquals(display.getWidth() * 0.25f, small.getX(), 0.01);
		assertEquals(display.getHeight() * 0.5f, small.getY(), 0.01);
		show.showCircle(new PointF(0.25f, 0.5f), 2);
		ImageView large = button();
		// Scale 2 doubles the button's width, within 1 px of rounding.
		assertEquals(2 * small.getLayoutParams().width, large.getLayoutParams().width, 1);
		assertTrue(small.getLayoutParams().width > 0);
		show.hideCircle();
		assertNull(button());
	}

	@Test
	public void withNoPushedGamesTheCircleIsTheMoreButtonAndOpensTheMoreGamesPage() throws Exception {
		// With no pushed games, the circle falls back to the more button, and the pager holds only
		// the more-games page.
		server.data.put("pushList", new JSONArray());
		startShow();
		show.showCircle(new PointF(0.1f, 0.1f), 1);
		button().performClick();
		assertEquals(1, bigMap().getAdapter().getCount());
	}

	@Test
	public void withoutZYAdgameOneNothingShows() throws Exception {
		// The parameter list is replaced by a single one with ZYAdgame set to 0, and then none of
		// the three show calls adds any view.
		server.data.put("params", new JSONArray().put(new JSONObject().put("name", "ZYAdgame").put("value", "0")));
		startShow();
		show.showDirect();
		show.showCircle(new PointF(0.1f, 0.1f), 1);
		show.showTriangle(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, parent.getChildCount());
	}

	@Test
	public void aGamesTriangleCountsAShowAndOpensTheBigMapAndHides() throws Exception {
		JSONArray pushed = server.data.getJSONArray("pushList");
		// With one pushed game, the triangle's random pick is between that game and the more
		// triangle.
		server.data.put("pushList", new JSONArray().put(pushed.get(0)));
		startShow();
		// The triangle picks the game or the "more" triangle at random; the game's shows are counted.
		for (int tries = 0; count("zy1001", "imgShow") == 0; tries++) {
			assertTrue("the game's triangle never showed", tries < 60);
			show.showTriangle(0, 1);
			assertNotNull(button());
		}
		assertEquals(1, count("zy1001", "imgShow"));
		button().performClick();
		// The game's triangle opens the pager on that game's page, which is page 0.
		assertEquals(0, bigMap().getCurrentItem());
		show.onBackPressed();
		show.hideTriangle();
		assertNull(button());
	}

	/** Shows the button while its game's image is missing until a retry is due, then brings the image back. */
	private void retriedButtonShowsAndStays(Runnable showButton) throws Exception {
		// With the image deleted, a log under the adview tag is how the test learns that the game
		// was picked while its image was missing.
		File img = new File(ZYGameServer.getInstance().getFilePath("tower_img.png"));
		assertTrue(img.delete());
		ShadowLog.clear();
		for (int tries = 0; ShadowLog.getLogsForTag("adview").isEmpty(); tries++) {
			assertTrue("the game's button was never picked", tries < 60);
			showButton.run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		Files.copy(new File("stubs/files/tower_img.png").toPath(), img.toPath());
		// Once the image is back, a later retry must put the button on screen without another show
		// call.
		waitFor("the retried button", () -> button() != null);
		ImageView shown = button();
		Thread.sleep(2500);
		// The same view instance after 2.5 s shows that no further retry replaced it in that time.
		assertSame(shown, button());
	}

	@Test
	public void aButtonWhoseGameLacksItsImageIsRetriedUntilItShowsThenLeftAlone() throws Exception {
		JSONArray pushed = server.data.getJSONArray("pushList");
		server.data.put("pushList", new JSONArray().put(pushed.get(0)));
		startShow();
		retriedButtonShowsAndStays(() -> show.showCircle(new PointF(0.1f, 0.1f), 1));
		// The circle is hidden first so that only() finds just the triangle in the second run.
		show.hideCircle();
		retriedButtonShowsAndStays(() -> show.showTriangle(0, 1));
	}

	@Test
	public void tappingAGamesImageJumpsToItAndAMoreGamesRowJumpsToItsGame() throws Exception {
		startShow();
		show.showDirect();
		ViewPager pager = bigMap();
		// Tapping a game's image records a click, reports the jump to the server, and starts the
		// download service for that game's APK.
		page(pager, 0).getChildAt(0).performClick();
		assertEquals(1, count("zy1001", "imgClick"));
		waitFor("the jump", () -> server.jumps.getOrDefault("zy1001", 0) == 1);
		assertEquals("tower.apk", shadowOf(activity).getNextStartedService().getStringExtra("apkName"));

		ListView list = (ListView) page(pager, 2).getChildAt(2);
		// The row is built directly from the adapter. Its first child opens the store page of the
		// second default game.
		View row = list.getAdapter().getView(1, null, list);
		((ViewGroup) row).getChildAt(0).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.telnodex.demo.chess", market.getDataString());

		// After the pushed games change, the first page is the new first game's.
		show.onBackPressed();
		JSONArray pushed = server.data.getJSONArray("pushList");
		// The pushed games are reordered and reloaded. Page 0 must then belong to zy1002, which
		// shows that showDirect builds the pager from the current list.
		server.data.put("pushList", new JSONArray().put(pushed.get(1)).put(pushed.get(0)));
		ZYGameServer.getInstance().loadGameServer("test", null);
		waitFor("the new list", () -> ZYGameServer.getInstance().getGameZynoArray().get(0).equals("zy1002"));
		show.showDirect();
		page(bigMap(), 0).getChildAt(0).performClick();
		waitFor("the jump", () -> server.jumps.getOrDefault("zy1002", 0) == 1);
	}
}
