/*
 * Drives the plugins as a Unity game would, under Robolectric: it sets the game's activity, calls
 * ASE_Tapjoy and ASE_Twitter the way a game script does, and reads the game's answers from the
 * "Unity" log tag that UnityPlayer.UnitySendMessage writes to. For Twitter it also starts the
 * local API server and plays the person at the sign-in page: it fetches that page with the
 * person's form answer over HTTP and passes the resulting redirect to the dialog's WebViewClient.
 * Work posted to the UI thread only runs when await idles the main looper, so every check that
 * follows an asynchronous call goes through await. ASE_TapjoyTest and ASE_TwitterTest reuse these
 * helpers.
 */
package com.valtalor.ase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import twitterapi.TwitterApiServer;

/**
 * The start: does Unity's part and no more. An activity under Robolectric is the game's, and the
 * calls are the ones a game script makes; "Unity receives" lines are what the game gets. Also
 * plays the person at Twitter's sign-in page. Run it with: mvn -q test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

	@Test
	public void run() throws Exception {
		startGame();

		// The Tapjoy calls are not awaited here; their events are only printed through
		// UnityPlayer.
		ASE_Tapjoy tapjoy = ASE_Tapjoy.Instance();
		tapjoy.init("example-app-id", "example-secret-key");
		tapjoy.awardTapPoints(100);
		tapjoy.spendTapPoints(30);
		tapjoy.getTapPoints();
		tapjoy.setDisplayAdSize("640x100");
		tapjoy.getDisplayAd();
		tapjoy.showDisplayAd();
		tapjoy.moveDisplayAd(0, 40);
		tapjoy.showOffers();

		// The server must be listening before any Twitter call, because ASE_Twitter's requests go
		// to it; start returns at once when the server already runs, so the test classes can call
		// it too.
		TwitterApiServer.start();
		ASE_Twitter twitter = ASE_Twitter.Instance();
		initTwitter(twitter);
		twitter.showLoginDialog();
		// With "name=Ada" the server redirects to the callback with a verifier, and once the token
		// exchange ends the game receives code 0 with the account name.
		signIn("name=Ada");
		await(() -> received().contains("ASE_Twitter TwitterEvent 0/Ada"));
		twitter.follow("valtalor");
		// Code 2 carries the server's JSON reply, so only the prefix is matched.
		await(() -> received().stream().anyMatch(m -> m.startsWith("ASE_Twitter TwitterEvent 2/")));
		twitter.postUpdateWithImage("Playing now", new byte[2048]);
		twitter.performRequest("GET", "/1.1/account/verify_credentials.json", "{\"skip_status\":\"true\"}");
		// Nothing is awaited on the game's side for these two calls; the server's recorded lines
		// show that they arrived: "posted" from the multipart upload, "skip_status" from the GET's
		// query.
		await(() -> TwitterApiServer.recorded.stream().anyMatch(line -> line.contains("posted")));
		await(() -> TwitterApiServer.recorded.stream().anyMatch(line -> line.contains("skip_status")));
	}

	/** Unity's part: the game's activity. */
	static Activity startGame() {
		// setup() takes the activity through create, start and resume, so it has a window for
		// dialogs and views; the plugins reach it through UnityPlayer.currentActivity.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		return UnityPlayer.currentActivity;
	}

	/** What the game has received so far. */
	static List<String> received() {
		// The list is rebuilt from the log on every call, so it holds everything since the test
		// began; Robolectric clears ShadowLog between tests, which is why tests can index into it.
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			messages.add(item.msg);
		return messages;
	}

	/** Runs the UI thread's queue until the condition holds, for at most 10 seconds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each round, and each round idles the main looper and
		// sleeps 10 ms, so work on other threads gets real time to finish; on timeout the message
		// lists what the game received.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out; the game received " + received());
			// Runs everything queued on the main looper, including Runnables that other threads
			// posted with runOnUiThread.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void initTwitter(ASE_Twitter twitter) throws InterruptedException {
		// The end of init is seen only as an "initialized" line under the ASE_Twitter tag;
		// counting the lines before and after tells a new init apart from one logged earlier in
		// the same test, as after a restart.
		long before = initialized();
		twitter.init("example-consumer-key", "example-consumer-secret");
		await(() -> initialized() > before);
	}

	private static long initialized() {
		return ShadowLog.getLogsForTag("ASE_Twitter").stream().filter(l -> l.msg.startsWith("initialized")).count();
	}

	/**
	 * Depth-first: the view itself is checked first, then its children in index order; the first
	 * match wins, and null comes back when none matches.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The person's part: on the page the login dialog loaded, answers with the form (such as
	 * "name=Ada" or "deny=1"), and hands the redirect to the dialog's WebViewClient as the
	 * WebView would.
	 */
	static void signIn(String form) throws Exception {
		// The dialog may be shown only after other queued UI work, so this waits until the latest
		// dialog is a showing ASE_TwitterDialog.
		await(() -> ShadowDialog.getLatestDialog() instanceof ASE_TwitterDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView page = find(dialog.getWindow().getDecorView(), WebView.class);
		// The last URL the dialog loaded is the server's authorize page, which already has a query
		// (the oauth_token), so the form is appended with "&".
		String url = shadowOf(page).getLastLoadedUrl();
		HttpURLConnection connection = (HttpURLConnection) new URL(url + "&" + form).openConnection();
		// The Location is the plugin's callback URL, which only the dialog's WebViewClient can
		// handle, so it must not be followed over HTTP; "deny=1" gives a callback with denied=, a
		// name gives oauth_token and oauth_verifier.
		connection.setInstanceFollowRedirects(false);
		// Reading a header sends the request.
		String redirect = connection.getHeaderField("Location");
		Log.i("PluginExample", "the person at " + url + " answers " + form + ", redirected to " + redirect);
		// Passes the callback to the plugin the way the WebView's navigation would.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
	}
}
