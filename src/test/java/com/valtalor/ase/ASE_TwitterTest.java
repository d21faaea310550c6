/*
 * Runs ASE_Twitter against the local Twitter API server through the whole OAuth sign-in, with
 * PluginExample's helpers playing Unity and the person at the sign-in page. The server is started
 * once and kept running. Each test gets a new activity, and restart replaces only the plugin,
 * keeping the app's storage, so a login stored before a restart is seen after it. Replies arrive
 * asynchronously, so every expectation is awaited, either on the game's messages or on the lines
 * the server recorded.
 */
package com.valtalor.ase;

import static com.valtalor.ase.PluginExample.await;
import static com.valtalor.ase.PluginExample.find;
import static com.valtalor.ase.PluginExample.initTwitter;
import static com.valtalor.ase.PluginExample.received;
import static com.valtalor.ase.PluginExample.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import twitterapi.TwitterApiServer;

@RunWith(RobolectricTestRunner.class)
public class ASE_TwitterTest {

	private ASE_Twitter twitter;

	@Before
	public void startGame() throws Exception {
		TwitterApiServer.start();
		PluginExample.startGame();
		twitter = restart();
	}

	/** A new run of the game: a new plugin, the same app storage. */
	private static ASE_Twitter restart() throws Exception {
		// Clears the private static pInstance so that Instance() builds a new plugin; initTwitter
		// then waits until that plugin logs "initialized".
		Field instance = ASE_Twitter.class.getDeclaredField("pInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		ASE_Twitter twitter = ASE_Twitter.Instance();
		initTwitter(twitter);
		return twitter;
	}

	private static void awaitMessage(String message) throws InterruptedException {
		await(() -> received().contains(message));
	}

	private static void awaitServer(String line) throws InterruptedException {
		await(() -> TwitterApiServer.recorded.contains(line));
	}

	private void logIn(String name) throws Exception {
		twitter.showLoginDialog();
		signIn("name=" + name);
		awaitMessage("ASE_Twitter TwitterEvent 0/" + name);
	}

	@Test
	public void loginOutlivesARestartUntilLogout() throws Exception {
		assertFalse(twitter.isLoggedIn());
		logIn("Grace");
		assertTrue(twitter.isLoggedIn());

		// The stored token alone makes the new plugin logged in, without a sign-in.
		twitter = restart();
		assertTrue(twitter.isLoggedIn());
		int dialogs = ShadowDialog.getShownDialogs().size();
		// While logged in, showLoginDialog reports 0/Grace again without opening a dialog: the
		// message count goes from 1 to 2 and the shown-dialog count stays the same.
		twitter.showLoginDialog();
		await(() -> received().size() == 2);
		assertEquals("ASE_Twitter TwitterEvent 0/Grace", received().get(1));
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		// logout also clears storage, so a further restart starts logged out.
		twitter.logout();
		assertFalse(twitter.isLoggedIn());
		assertFalse(restart().isLoggedIn());
	}

	@Test
	public void refusalAndBackButtonFailTheLogin() throws Exception {
		twitter.showLoginDialog();
		// The refusal makes the server redirect with denied=, which the game gets as code 1
		// "canceled".
		signIn("deny=Refuse");
		awaitMessage("ASE_Twitter TwitterEvent 1/canceled");

		twitter.showLoginDialog();
		await(() -> ShadowDialog.getShownDialogs().size() == 2);
		WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, shadowOf(page).getLastLoadedUrl())); // the page may load
		// Back is reported with the text "cancelled", spelled unlike the refusal's "canceled", so
		// each is matched exactly.
		ShadowDialog.getLatestDialog().onBackPressed();
		awaitMessage("ASE_Twitter TwitterEvent 1/cancelled");
		assertFalse(twitter.isLoggedIn());
	}

	@Test
	public void followWhileLoggedIn() throws Exception {
		logIn("Linus");
		twitter.follow("valtalor");
		awaitServer("Linus follows valtalor");
		awaitMessage("ASE_Twitter TwitterEvent 2/{\"screen_name\":\"valtalor\",\"following\":true}");

		// An empty screen name makes the server answer 404, which reaches the game as code 3 with
		// the status.
		twitter.follow("");
		awaitMessage("ASE_Twitter TwitterEvent 3/Twitter returned status code: 404");
	}

	@Test
	public void followWhileLoggedOutLogsInFirst() throws Exception {
		// While logged out, follow opens the sign-in first and follows once it has succeeded.
		twitter.follow("unity");
		signIn("name=Ken");
		awaitMessage("ASE_Twitter TwitterEvent 0/Ken");
		awaitServer("Ken follows unity");
		awaitMessage("ASE_Twitter TwitterEvent 2/{\"screen_name\":\"unity\",\"following\":true}");
	}

	@Test
	public void postUpdateWithImageAndPerformRequestAreSigned() throws Exception {
		logIn("Barbara");
		twitter.postUpdateWithImage("High score: 9000", new byte[1234]);
		awaitServer("Barbara posted \"High score: 9000\" with an image of 1234 bytes");

		// The method is given in lower case and the path without a leading slash, yet the server
		// must see GET /1.1/...; the JSON object becomes query parameters, the boolean true and
		// the string "no" alike, and "signed by Barbara" shows that the access token was sent.
		twitter.performRequest("get", "1.1/account/verify_credentials.json", "{\"skip_status\":true,\"include_email\":\"no\"}");
		await(() -> TwitterApiServer.recorded.stream().anyMatch(line -> line.startsWith("GET /1.1/account/verify_credentials.json?")
				&& line.contains("skip_status=true") && line.contains("include_email=no") && line.endsWith(" signed by Barbara -> 200")));
	}
}
