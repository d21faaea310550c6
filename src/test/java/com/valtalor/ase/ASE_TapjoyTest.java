/*
 * Checks ASE_Tapjoy against the Tapjoy SDK classes on the build's class path, which answer at once
 * from memory. Each test starts from a new plugin singleton and a new activity, makes the calls a
 * game would, and compares the game's messages, and the lines the SDK logged under
 * "TapjoyConnect", with expected lists. Because the SDK answers on the calling thread, results are
 * read straight after the calls; only the display ad test idles the main looper, for layout and
 * for a move made from another thread.
 */
package com.valtalor.ase;

import static com.valtalor.ase.PluginExample.find;
import static com.valtalor.ase.PluginExample.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ASE_TapjoyTest {

	private Activity activity;
	private ASE_Tapjoy tapjoy;

	@Before
	public void startGame() throws Exception {
		// Clearing the private static pInstance by reflection makes Instance() build a new plugin,
		// so a connection from an earlier test doesn't carry over.
		Field instance = ASE_Tapjoy.class.getDeclaredField("pInstance");
		instance.setAccessible(true);
		instance.set(null, null); // a new game
		activity = PluginExample.startGame();
		tapjoy = ASE_Tapjoy.Instance();
	}

	@Test
	public void connectSucceedsWithIdAndKeyOnly() {
		tapjoy.awardTapPoints(5); // before init: dropped
		// An empty secret key makes connect fail, which reaches the game as TapjoyEvent 1.
		tapjoy.init("app", "", new String[] { "k" }, new String[] { "v" });
		tapjoy.awardTapPoints(5); // connect failed: dropped too
		assertEquals(Arrays.asList("ASE_Tapjoy TapjoyEvent 1/"), received());

		// The flag key is given twice and the later value wins, so k=v and then k=w log as {k=w};
		// the log index is 1 because the failed connect logged first.
		tapjoy.init("app", "key", new String[] { "k", "k" }, new String[] { "v", "w" });
		assertEquals("ASE_Tapjoy TapjoyEvent 0/", received().get(1));
		assertTrue(ShadowLog.getLogsForTag("TapjoyConnect").get(1).msg.endsWith("flags {k=w}"));
	}

	@Test
	public void pointsFollowAwardsAndSpending() {
		// Each result is recorded as "success currency points".
		final List<String> results = new ArrayList<>();
		ASE_Tapjoy.OnTapjoyPointEnded callback = new ASE_Tapjoy.OnTapjoyPointEnded() {
			@Override
			public void onComplete(boolean success, String currency, int points) {
				results.add(success + " " + currency + " " + points);
			}
		};
		tapjoy.init("app", "key");
		tapjoy.awardTapPoints(100, callback);
		tapjoy.spendTapPoints(30, callback);
		tapjoy.spendTapPoints(71, callback);
		tapjoy.getTapPoints(callback);
		// Trace: award 100 gives 100, spend 30 leaves 70, spend 71 exceeds 70 and fails (false,
		// empty currency, -1) with the balance still 70, and get reports 70; the game sees success
		// as 1 and failure as 0.
		assertEquals(Arrays.asList("true Coins 100", "true Coins 70", "false  -1", "true Coins 70"), results);
		assertEquals(Arrays.asList("ASE_Tapjoy TapjoyEvent 0/", "ASE_Tapjoy OnAwardPointsEnded 1/Coins/100",
				"ASE_Tapjoy OnSpendPointsEnded 1/Coins/70", "ASE_Tapjoy OnSpendPointsEnded 0//-1",
				"ASE_Tapjoy OnGetPointsEnded 1/Coins/70"), received());
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-mdpi")
	public void displayAdIsScaledToTheScreenAndMoved() throws InterruptedException {
		tapjoy.init("app", "key");
		// "wide" has no "x", so the size can't be parsed and the game gets code 3 with "Error : "
		// and the SDK's message.
		tapjoy.setDisplayAdSize("wide");
		tapjoy.getDisplayAdWithCurrencyID("gems");
		assertTrue(received().get(1).startsWith("ASE_Tapjoy TapjoyEvent 3/Error : "));

		tapjoy.setDisplayAdSize("640x100");
		tapjoy.getDisplayAd();
		assertEquals("ASE_Tapjoy TapjoyEvent 2/", received().get(2));
		tapjoy.showDisplayAd();
		shadowOf(Looper.getMainLooper()).idle(); // laid out
		Thread unity = new Thread(() -> tapjoy.moveDisplayAd(10, 40)); // Unity calls from its own thread
		unity.start();
		unity.join();
		// The move made from Unity's thread takes effect on the UI thread, which runs only when
		// the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		WebView ad = find(activity.getWindow().getDecorView(), WebView.class);
		assertEquals(480, ad.getLayoutParams().width);
		assertEquals(75, ad.getLayoutParams().height);
		View container = (View) ad.getParent();
		// The move is applied as the container's left and top padding: (10, 40).
		assertEquals(10, container.getPaddingLeft());
		assertEquals(40, container.getPaddingTop());

		tapjoy.hideDisplayAd();
		// Hiding removes the ad from its container.
		assertNull(ad.getParent());
	}

	@Test
	public void viewTypesGiveTheirOwnEvents() {
		tapjoy.init("app", "key");
		tapjoy.getFullScreenAd();
		tapjoy.showFullScreenAd();
		tapjoy.showOffersWithCurrencyID("gems", false);
		// After 4 for the full-screen ad's response, each view event gets its own code per view
		// type, in the order will open, did open, will close, did close: 9, 7, 8, 6 for the
		// full-screen ad and 13, 11, 12, 10 for the offer wall.
		assertEquals(Arrays.asList("0/", "4/", "9/", "7/", "8/", "6/", "13/", "11/", "12/", "10/"),
				stripped(received()));
	}

	@Test
	public void passThroughCallsReachTheSdk() {
		tapjoy.init("app", "key");
		tapjoy.enableLogging(true);
		tapjoy.setUserId("player-7");
		tapjoy.actionComplete("level-2");
		tapjoy.sendIAPEvent("sword", 1.5f, 2, "EUR");
		tapjoy.setCurrencyMultiplier(2f);
		tapjoy.sendShutDownEvent();
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TapjoyConnect"))
			calls.add(item.msg);
		// The first log line is the connect, hence subList(1, ...); floats print as Java formats
		// them, so 1.5f gives "1.5" and 2f gives "2.0".
		assertEquals(Arrays.asList("enableLogging true", "setUserID player-7", "actionComplete level-2",
				"sendIAPEvent sword 1.5 2 EUR", "setCurrencyMultiplier 2.0", "sendShutDownEvent"),
				calls.subList(1, calls.size()));
	}

	/**
	 * Cuts by length only, so it assumes that every message is a TapjoyEvent.
	 */
	private static List<String> stripped(List<String> messages) {
		List<String> codes = new ArrayList<>();
		for (String message : messages)
			codes.add(message.substring("ASE_Tapjoy TapjoyEvent ".length()));
		return codes;
	}
}
