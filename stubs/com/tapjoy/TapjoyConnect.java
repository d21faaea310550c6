// Stand-in for Tapjoy's ad SDK, which no registry serves: the game's build supplies the real one.
// It answers from its inputs alone: a points balance in memory, a blank WebView as the display ad,
// and offer wall and full-screen ad views that the person closes at once.
package com.tapjoy;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Hashtable;

public class TapjoyConnect {

	private static final String TAG = "TapjoyConnect";
	private static final String CURRENCY = "Coins";
	private static TapjoyConnect instance;

	private final Context context;
	private int points = 0;
	private String displayAdSize = "320x50";
	private TapjoyViewNotifier viewNotifier;

	private TapjoyConnect(Context context) {
		this.context = context;
	}

	/** Succeeds when the app id and secret key are both non-empty. */
	public static void requestTapjoyConnect(Context context, String appID, String secretKey,
			Hashtable<String, Object> flags, TapjoyConnectNotifier notifier) {
		Log.i(TAG, "connect " + appID + " flags " + flags);
		// Only a null or empty id or key fails, and at once; Tapjoy's SDK checks them with its
		// servers and notifies later.
		if (appID == null || appID.isEmpty() || secretKey == null || secretKey.isEmpty()) {
			notifier.connectFail();
			return;
		}
		instance = new TapjoyConnect(context);
		notifier.connectSuccess();
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public static void enableLogging(boolean enable) {
		Log.i(TAG, "enableLogging " + enable);
	}

	/**
	 * The notifier is dropped, so no video event ever fires here; Tapjoy's SDK keeps it to report
	 * its video ads.
	 */
	public void setVideoNotifier(TapjoyVideoNotifier notifier) {
	}

	public void setTapjoyViewNotifier(TapjoyViewNotifier notifier) {
		viewNotifier = notifier;
	}

	public void getTapPoints(TapjoyNotifier notifier) {
		notifier.getUpdatePoints(CURRENCY, points);
	}

	public void awardTapPoints(int amount, TapjoyAwardPointsNotifier notifier) {
		// The sum grows in memory with no limit and is reported before returning, where Tapjoy's
		// SDK asks its servers and answers later.
		points += amount;
		notifier.getAwardPointsResponse(CURRENCY, points);
	}

	public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
		if (amount > points) {
			notifier.getSpendPointsResponseFailed("Balance " + points + " is less than " + amount);
			return;
		}
		points -= amount;
		notifier.getSpendPointsResponse(CURRENCY, points);
	}

	/** "WxH" in pixels. */
	public void setDisplayAdSize(String size) {
		displayAdSize = size;
	}

	public void enableDisplayAdAutoRefresh(boolean enable) {
		Log.i(TAG, "enableDisplayAdAutoRefresh " + enable);
	}

	public void getDisplayAd(Context context, TapjoyDisplayAdNotifier notifier) {
		try {
			String[] size = displayAdSize.split("x");
			WebView ad = new WebView(context);
			ad.setLayoutParams(new ViewGroup.LayoutParams(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
			notifier.getDisplayAdResponse(ad);
		} catch (RuntimeException e) {
			notifier.getDisplayAdResponseFailed("bad display ad size " + displayAdSize);
		}
	}

	public void getDisplayAdWithCurrencyID(String currencyID, TapjoyDisplayAdNotifier notifier) {
		Log.i(TAG, "display ad for currency " + currencyID);
		getDisplayAd(context, notifier);
	}

	public void getFullScreenAd(TapjoyFullScreenAdNotifier notifier) {
		notifier.getFullScreenAdResponse();
	}

	public void getFullScreenAdWithCurrencyID(String currencyID, TapjoyFullScreenAdNotifier notifier) {
		Log.i(TAG, "full-screen ad for currency " + currencyID);
		getFullScreenAd(notifier);
	}

	public void showOffers() {
		showView(0);
	}

	public void showOffersWithCurrencyID(String currencyID, boolean selector) {
		Log.i(TAG, "offers for currency " + currencyID + " selector " + selector);
		showView(0);
	}

	public void showFullScreenAd() {
		showView(1);
	}

	/** Opens the view and closes it, as if the person did. */
	private void showView(int viewType) {
		if (viewNotifier == null)
			return;
		viewNotifier.viewWillOpen(viewType);
		viewNotifier.viewDidOpen(viewType);
		viewNotifier.viewWillClose(viewType);
		viewNotifier.viewDidClose(viewType);
	}

	public void actionComplete(String actionID) {
		Log.i(TAG, "actionComplete " + actionID);
	}

	public void setUserID(String userID) {
		Log.i(TAG, "setUserID " + userID);
	}

	public void sendIAPEvent(String name, float price, int quantity, String currencyCode) {
		Log.i(TAG, "sendIAPEvent " + name + " " + price + " " + quantity + " " + currencyCode);
	}

	public void sendShutDownEvent() {
		Log.i(TAG, "sendShutDownEvent");
	}

	public void setCurrencyMultiplier(float multiplier) {
		Log.i(TAG, "setCurrencyMultiplier " + multiplier);
	}
}
