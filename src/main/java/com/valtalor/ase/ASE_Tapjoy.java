/*
 * Bridges a Unity game to the Tapjoy SDK on Android. Public methods called from the game hop onto
 * the activity's UI thread and forward to a TapjoyConnect instance, and the class itself is the
 * listener for ads, videos, views and events. init must run first: every other public method
 * except enableLogging and the display-ad show, hide and move methods returns early until the
 * connect callback has stored that instance. Results flow back two ways. Lifecycle events go out
 * through SendMessage as TapjoyEvent index numbers. Point balances go to the Unity object named
 * ASE_Tapjoy as slash-separated strings, plus an optional Java callback. A display ad is kept as
 * the view the SDK hands over and is placed in a screen-sized LinearLayout added on top of the
 * activity content.
 */
package com.valtalor.ase;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.tapjoy.TJError;
import com.tapjoy.TJEvent;
import com.tapjoy.TJEventCallback;
import com.tapjoy.TJEventRequest;
import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyFullScreenAdNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyVideoNotifier;
import com.tapjoy.TapjoyViewNotifier;
import com.unity3d.player.UnityPlayer;

import java.util.Hashtable;

/**
 * Only the video and view notifiers are registered at connect time. Display and full-screen ad
 * requests pass this object as their notifier on each call. The TJEventCallback methods only log.
 */
public class ASE_Tapjoy  extends ASE_PluginBase 
	implements 	TapjoyFullScreenAdNotifier, 
				TapjoyDisplayAdNotifier, 
				TapjoyVideoNotifier,
				TapjoyViewNotifier,
				TJEventCallback {

	static final String TAG = "_Tapjoy";
	private static ASE_Tapjoy pInstance = null;
	/**
	 * Returns the shared instance, creating it on the first call; every later call returns that
	 * same object.
	 */
	public static ASE_Tapjoy Instance(){
		if (pInstance == null)
			pInstance = new ASE_Tapjoy();
		return pInstance;
	}
	
	
    /**
     * Set only in connectSuccess. While it is null, the guarded methods log a warning and return
     * without touching the SDK.
     */
    private TapjoyConnect tapjoyConnect = null;
    /**
     * The last ad view delivered by getDisplayAdResponse. A newer load replaces it, and
     * showDisplayAd does nothing while it is null.
     */
    private View displayAdView = null;
    /**
     * The container currently added to the window for the display ad. It is rebuilt on every
     * showDisplayAd call.
     */
    private LinearLayout linearLayout = null;

    /**
     * Left and top padding of that container in pixels, set by moveDisplayAd. Together with
     * displayAdY it offsets the ad from the top-left corner of the screen.
     */
    private int displayAdX = 0;
    private int displayAdY = 0;
    
	/**
	 * Hands the string "TapjoyEvent" to the base class before any event is sent.
	 */
	public ASE_Tapjoy(){
		SetMethodName("TapjoyEvent");
	}


    /**
     * Connects with a single flag, connectFlags set to the string "false".
     */
    public void init(final String appID, final String secretKey){
        init(appID, secretKey, new String[] { "connectFlags" }, new String[] { "false" });
    }

    /**
     * Pairs keys[i] with values[i] into the flag table. If either array is null, the lengths
     * differ or both are empty, no flags are copied and the connect goes ahead with an empty
     * table. A repeated key keeps its last value, because Hashtable.put replaces the earlier one.
     * A null entry in either array makes Hashtable.put throw NullPointerException.
     */
    public void init(final String appID, final String secretKey, String[] keys, String[] values){
        Hashtable<String, Object> flags = new Hashtable<String, Object>();
        if (keys != null && values != null && keys.length == values.length && keys.length > 0)
        {
            for (int i = 0; i < keys.length; i++){
                flags.put(keys[i], values[i]);
            }
        }
        init(appID, secretKey, flags);
    }

    /**
     * Returns at once; the connect result arrives later through the notifier below. Until
     * connectSuccess runs, tapjoyConnect stays as it was, so guarded calls made in the meantime
     * are dropped, not queued.
     */
    public void init(final String appID, final String secretKey, final Hashtable<String, Object> flags){
        GetActivity().runOnUiThread(new Runnable(){
            @Override
            public void run(){
                // Connect with the Tapjoy server.
                TapjoyConnect.requestTapjoyConnect(GetActivity(), appID, secretKey, flags, new TapjoyConnectNotifier(){
                    @Override
                    public void connectSuccess(){
                        Log.d("ASE_Tapjoy", "Tapjoy successfully connected");

                        // Get TapjoyConnect instance
                        tapjoyConnect = TapjoyConnect.getTapjoyConnectInstance();

                        // Set the Notifiers
                        tapjoyConnect.setVideoNotifier(ASE_Tapjoy.this);
                        tapjoyConnect.setTapjoyViewNotifier(ASE_Tapjoy.this);

                        // Sent only after the instance is stored and the notifiers are set, so a
                        // listener reacting to DID_INIT can call any guarded method straight away.
                        SendMessage(TapjoyEvent.TJEVENT_DID_INIT.index(), "");
                    }

                    @Override
                    public void connectFail(){
                        Log.d("ASE_Tapjoy", "Tapjoy failed to connect");
                        // On failure no instance is stored. The game only learns of it through
                        // FAILED_INIT and can call init again.
                        SendMessage(TapjoyEvent.TJEVENT_FAILED_INIT.index(), "");
                    }
                });
            }
        });
    }

    public void enableLogging(boolean enable){
        TapjoyConnect.enableLogging(enable);
    }

    public void actionComplete(final String EngagementId){
        // The check runs on the caller's thread before posting. The SDK call itself runs later on
        // the UI thread.
        if (tapjoyConnect == null){
            Log.d("ASE_Tapjoy", "Tapjoy is not init ! Call init first");
            return;
        }

        GetActivity().runOnUiThread(new Runnable(){
            @Override
            public void run(){
                tapjoyConnect.actionComplete(EngagementId);
            }
        });
    }

    public void setUserId(final String userId){
        if (tapjoyConnect == null){
            Log.d("ASE_Tapjoy", "Tapjoy is not init ! Call init first");
            return;
        }
        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run(){
                tapjoyConnect.setUserID(userId);
            }
        });
    }

    public void showOffers(){
        if (tapjoyConnect == null){
            Log.d("ASE_Tapjoy", "Tapjoy is not init ! Call init first");
            return;
        }

        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run(){
                tapjoyConnect.showOffers();
            }
        });
    }


    public void showOffersWithCurrencyID(final String currencyId, final boolean selector)    {
        if (tapjoyConnect == null)
        {
            Log.d("ASE_Tapjoy", "Tapjoy is not init ! Call init first");
            return;
        }

        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                tapjoyConnect.showOffersWithCurrencyID(currencyId, selector);
            }
        });
    }

    /**
     * Receives the outcome of a points request. On failure the currency is an empty string and
     * points is -1. On success points is the total the SDK reports.
     */
    public interface OnTapjoyPointEnded{
        void onComplete(boolean success, String currency, int points);
    }
    /**
     * Same request, with only the Unity message reporting the result.
     */
    public void getTapPoints(){
        getTapPoints(null);
    }


    /**
     * The balance comes back asynchronously through TapjoyNotifier. The Java callback, if any,
     * runs before the Unity message is sent.
     */
    public void getTapPoints(final OnTapjoyPointEnded callback){
        if (tapjoyConnect == null) {
            Log.d("ASE_Tapjoy", "Tapjoy is not init ! Call init first");
            return;
        }

        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run(){

                tapjoyConnect.getTapPoints(new TapjoyNotifier(){

                    @Override
                    public void getUpdatePointsFailed(String error) {
                        Log.d("ASE_Tapjoy", "Error get points : " + error);
                        if (callback != null)
                            callback.onComplete(false, "", -1);
                        // The failure string has three slash-separated fields, flag 0, empty
                        // currency and -1, which gives the two adjacent slashes.
                        UnityPlayer.UnitySendMessage("ASE_Tapjoy", "OnGetPointsEnded", "0//-1");
                    }

                    @Override
                    public void getUpdatePoints(String currencyName, int pointTotal) {

                        if (callback != null)
                            callback.onComplete(true, currencyName, pointTotal);
                        // For example, currency Gold with 150 points sends "1/Gold/150". A
                        // currency name that contains a slash adds extra fields to that string.
                        UnityPlayer.UnitySendMessage("ASE_Tapjoy", "OnGetPointsEnded", "1/" + currencyName + "/" + pointTotal);
                    }
                });
            }
        });

    }

    public void spendTapPoints(final int points) {
        spendTapPoints(points, null);
    }

    /**
     * Same reporting scheme as getTapPoints, but through TapjoySpendPointsNotifier, and with
     * OnSpendPointsEnded as the Unity method.
     */
    public void spendTapPoints(final int points, final OnTapjoyPointEnded callback){
        if (tapjoyConnect == null) {
            Log.d("ASE_Tapjoy", "Tapjoy is not init ! Call init first");
            return;
        }

        GetActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                tapjoyConnect.spendTapPoints(points, new TapjoySpendPointsNotifier(){

                    @Override
                    public void getSpendPointsResponseFailed(String error) {
                        Log.d("ASE_Tapjoy", "Error spend points : " + error);
                        if (callback != null)
                            callback.onComplete(false, "", -1);
                        UnityPlayer.UnitySendMessage("ASE_Tapjoy", "OnSpendPointsEnded", "0//-1");
                    }

                    @Override
                    public void getSpendPointsResponse(String currencyName, int pointTotal) {
                        if (callback != null)
                            callback.onComplete(true, currencyName, pointTotal);
                        UnityPlayer.UnitySendMessage("ASE_Tapjoy", "OnSpendPointsEnded", "1/" + currencyName + "/" + pointTotal);
                    }
                });
            }
        });
    }

    public void awardTapPoints(final int points){
        awardTapPoints(points, null);
    }

    /**
     * Same reporting scheme as getTapPoints, but through TapjoyAwardPointsNotifier, and with
     * OnAwardPointsEnded as the Unity method.
     */
    public void awardTapPoints(final int points, final OnTapjoyPointEnded callback){
        if (tapjoyConnect == null){
            Log.d("ASE_Tapjoy", "Tapjoy is not init ! Call init first");
            return;
        }

        GetActivity().runOnUiThread(new Runnable(){

            @Override
            public void run() {
                tapjoyConnect.awardTapPoints(points, new TapjoyAwardPointsNotifier(){

                    @Override
                    public void getAwardPointsResponseFailed(String error) {
                        Log.d("ASE_Tapjoy", "Error spend points : " + error);
                        if (callback != null)
                            callback.onComplete(false, "", -1);
                        UnityPlayer.UnitySendMessage("ASE_Tapjoy", "OnAwardPointsEnded", "0//-1");
                    }

                    @Override
                    public void getAwardPointsResponse(String currencyName, int pointTotal) {
                        if (callback != null)
                            callback.onComplete(true, currencyName, pointTotal);
                        UnityPlayer.UnitySendMessage("ASE_Tapjoy", "OnAwardPointsEnded", "1/" + currencyName + "/" + pointTotal);
                    }
                });
            }
        });
    }

    /**
     * Only requests an ad. The view arrives in getDisplayAdResponse, and it appears only once
     * showDisplayAd is called.
     */
    public void getDisplayAd(){
        if (tapjoyConnect == null){
            Log.d("ASE_Tapjoy", "Tapjoy is not init ! Call init first");
            return;
        }

        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run(){
                tapjoyConnect.getDisplayAd(GetActivity(), ASE_Tapjoy.this);
            }
        });
    }

    /**
     * Same flow as getDisplayAd, with the currency ID passed to the SDK.
     */
    public void getDisplayAdWithCurrencyID(final String currencyID){
        if (tapjoyConnect == null){
            Log.d("ASE_Tapjoy", "Tapjoy is not init ! Call init first");
            return;
        }

        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run(){
                tapjoyConnect.getDisplayAdWithCurrencyID(currencyID, ASE_Tapjoy.this);
            }
        });
    }

    /**
     * Runs on the UI thread, as Unity calls from its own. Any exception is logged and swallowed,
     * so a failure here leaves no ad added and gives the caller no signal.
     */
    public void showDisplayAd(){
        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    WindowManager wm = (WindowManager) GetActivity().getSystemService(Context.WINDOW_SERVICE);
                    int adWidth;
                    int adHeight;
                    // Screen size in pixels. It caps the ad width and sizes the container below.
                    int screenWidth = wm.getDefaultDisplay().getWidth();
                    int screenHeight = wm.getDefaultDisplay().getHeight();

                    // With no ad loaded, nothing is added and no event is sent.
                    if(displayAdView != null)
                    {
                        // The ad's size is read from its own layout parameters, so the view must
                        // already carry them when it arrives.
                        adWidth = displayAdView.getLayoutParams().width;
                        adHeight = displayAdView.getLayoutParams().height;

                        // Scale the ad down to fit the screen width
                        if(screenWidth < adWidth)
                        {
                            // Example: screen width 320, ad 640 by 100. The ratio is 0.5, the
                            // initial WebView scale is 50 percent, and the new size is 320 by
                            // (320*100)/640 = 50. An ad narrower than the screen keeps its size.
                            int canvasWidth = screenWidth;
                            double resizePercentage = (double) canvasWidth / adWidth;
                            int scale = (int) (100 * resizePercentage);

                            ((WebView)displayAdView).getSettings().setSupportZoom(true);
                            ((WebView)displayAdView).setPadding(0, 0, 0, 0);
                            ((WebView)displayAdView).setVerticalScrollBarEnabled(false);
                            ((WebView)displayAdView).setHorizontalScrollBarEnabled(false);
                            ((WebView)displayAdView).setInitialScale(scale);

                            // The height is scaled by the same ratio as the width, so the aspect
                            // ratio holds, with integer division rounding down.
                            ViewGroup.LayoutParams scaledParams = new ViewGroup.LayoutParams(canvasWidth, (canvasWidth*adHeight)/adWidth);
                            displayAdView.setLayoutParams(scaledParams);
                        }

                        if (linearLayout != null){
                            // This detaches displayAdView from the old container. Adding a view that still
                            // has a parent throws IllegalStateException. The old container leaves the
                            // window too.
                            linearLayout.removeAllViews();
                            if (linearLayout.getParent() != null)
                                ((ViewGroup) linearLayout.getParent()).removeView(linearLayout);
                        }
                        // A fresh container each call. Its padding places the ad at the stored
                        // offsets.
                        linearLayout = new LinearLayout(GetActivity());
                        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));
                        linearLayout.setPadding(displayAdX, displayAdY, 0, 0);
                        linearLayout.addView(displayAdView);

                        // Adds the container on top of the existing content without replacing it,
                        // sized to the full screen.
                        GetActivity().getWindow().addContentView(linearLayout, new ViewGroup.LayoutParams(screenWidth, screenHeight));
                    }
                }
                catch (Exception e){
                    Log.e("ASE_Tapjoy", "exception adding display ad: " + e.toString());
                }
            }
        });
    }

    /**
     * Takes the ad out of the container but leaves the empty container in the window.
     * displayAdView is kept, so showDisplayAd can put the same ad back.
     */
    public void hideDisplayAd(){
        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (linearLayout != null)
                    linearLayout.removeAllViews();
            }
        });
    }

    /**
     * Guarded like the other SDK calls, and applied on the UI thread.
     */
    public void setDisplayAdSize(final String displayAdSize){
        if (tapjoyConnect == null){
            Log.d("ASE_Tapjoy", "Tapjoy is not init ! Call init first");
            return;
        }

        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run(){
                tapjoyConnect.setDisplayAdSize(displayAdSize);
            }
        });
    }

    /**
     * Guarded like the other SDK calls. The flag goes straight to the SDK.
     */
    public void enableDisplayAdAutoRefresh(final boolean enable){
        if (tapjoyConnect == null){
            Log.d("ASE_Tapjoy", "Tapjoy is not init ! Call init first");
            return;
        }

        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run(){
                tapjoyConnect.enableDisplayAdAutoRefresh(enable);
            }
        });
    }

    /**
     * Stores the new offsets and rebuilds the container so they apply at once. With no ad loaded,
     * the offsets are kept for the next showDisplayAd.
     */
    public void moveDisplayAd(int x, int y)
    {
        displayAdX = x;
        displayAdY = y;
        showDisplayAd();
    }

    /**
     * Loads only. The result arrives in getFullScreenAdResponse or getFullScreenAdResponseFailed,
     * and showFullScreenAd displays it.
     */
    public void getFullScreenAd(){
        if (tapjoyConnect == null){
            Log.d("ASE_Tapjoy", "Tapjoy is not init ! Call init first");
            return;
        }

        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run(){
                tapjoyConnect.getFullScreenAd(ASE_Tapjoy.this);
            }
        });
    }

    /**
     * Same flow as getFullScreenAd, with the currency ID passed to the SDK.
     */
    public void getFullScreenAdWithCurrencyId(final String currencyId){
        if (tapjoyConnect == null){
            Log.d("ASE_Tapjoy", "Tapjoy is not init ! Call init first");
            return;
        }

        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tapjoyConnect.getFullScreenAdWithCurrencyID(currencyId, ASE_Tapjoy.this);
            }
        });
    }

    /**
     * Open and close progress comes back through the view notifier methods as the FULLSCREEN_AD
     * events.
     */
    public void showFullScreenAd()  {
        if (tapjoyConnect == null){
            Log.d("ASE_Tapjoy", "Tapjoy is not init ! Call init first");
            return;
        }

        GetActivity().runOnUiThread(new Runnable()  {
            @Override
            public void run(){
                tapjoyConnect.showFullScreenAd();
            }
        });
    }

    /**
     * Guarded like the other SDK calls.
     */
    public void sendShutDownEvent(){
        if (tapjoyConnect == null){
            Log.d("ASE_Tapjoy", "Tapjoy is not init ! Call init first");
            return;
        }

        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run(){
                tapjoyConnect.sendShutDownEvent();
            }
        });
    }

    /**
     * The four values are passed through unchanged.
     */
    public void sendIAPEvent(final String name, final float price, final int quantity, final String currencyCode){
        if (tapjoyConnect == null){
            Log.d("ASE_Tapjoy", "Tapjoy is not init ! Call init first");
            return;
        }

        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run(){
                tapjoyConnect.sendIAPEvent(name, price, quantity, currencyCode);
            }
        });
    }

    /**
     * Guarded like the other SDK calls. The multiplier goes to the SDK unchanged.
     */
    public void setCurrencyMultiplier(final float multiplier){
        if (tapjoyConnect == null){
            Log.d("ASE_Tapjoy", "Tapjoy is not init ! Call init first");
            return;
        }

        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run(){
                tapjoyConnect.setCurrencyMultiplier(multiplier);
            }
        });
    }

    /**
     * The TJEventCallback methods only log. None of them reaches the game.
     */
    @Override
    public void contentDidDisappear(TJEvent tjevent) {
        Log.d("ASE_Tapjoy",  "Content did disappear " + tjevent);
    }

    @Override
    public void contentDidShow(TJEvent tjevent){
        Log.d("ASE_Tapjoy",  "Content did show " + tjevent);
    }

    @Override
    public void didRequestAction(TJEvent tjevent, TJEventRequest tjeventrequest){
        Log.d("ASE_Tapjoy",  "did request action " + tjevent + " " + tjeventrequest);
    }

    @Override
    public void sendEventCompleted(TJEvent tjevent, boolean success) {
        Log.d("ASE_Tapjoy",  "event completed " + tjevent + " " + success);
    }

    @Override
    public void sendEventFail(TJEvent tjevent, TJError e) {
        Log.d("ASE_Tapjoy",  "event failed " + tjevent + " " +  e);
    }

    // viewType: 0 = offers view, 1 = full screen ad view
    @Override
    public void viewDidClose(int viewType) {
        Log.d("ASE_Tapjoy",  "view did close " + viewType);
        // Any viewType other than 0 or 1 is only logged. The same mapping is used in viewDidOpen,
        // viewWillClose and viewWillOpen.
        switch (viewType)
        {
            case 0:
                SendMessage(TapjoyEvent.TJEVENT_OFFERS_DID_CLOSE.index(), "");
                break;
            case 1:
                SendMessage(TapjoyEvent.TJEVENT_FULLSCREEN_AD_DID_CLOSE.index(), "");
                break;
        }
    }

    @Override
    public void viewDidOpen(int viewType) {
        Log.d("ASE_Tapjoy",  "view did open " + viewType);
        // Maps 0 to OFFERS_DID_OPEN and 1 to FULLSCREEN_AD_DID_OPEN.
        switch (viewType)
        {
            case 0:
                SendMessage(TapjoyEvent.TJEVENT_OFFERS_DID_OPEN.index(), "");
                break;
            case 1:
                SendMessage(TapjoyEvent.TJEVENT_FULLSCREEN_AD_DID_OPEN.index(), "");
                break;
        }
    }

    @Override
    public void viewWillClose(int viewType) {
        Log.d("ASE_Tapjoy",  "view will close " + viewType);
        // Maps 0 to OFFERS_WILL_CLOSE and 1 to FULLSCREEN_AD_WILL_CLOSE.
        switch (viewType)
        {
            case 0:
                SendMessage(TapjoyEvent.TJEVENT_OFFERS_WILL_CLOSE.index(), "");
                break;
            case 1:
                SendMessage(TapjoyEvent.TJEVENT_FULLSCREEN_AD_WILL_CLOSE.index(), "");
                break;
        }
    }

    @Override
    public void viewWillOpen(int viewType){
        Log.d("ASE_Tapjoy",  "view will open " + viewType);
        // Maps 0 to OFFERS_WILL_OPEN and 1 to FULLSCREEN_AD_WILL_OPEN.
        switch (viewType)
        {
            case 0:
                SendMessage(TapjoyEvent.TJEVENT_OFFERS_WILL_OPEN.index(), "");
                break;
            case 1:
                SendMessage(TapjoyEvent.TJEVENT_FULLSCREEN_AD_WILL_OPEN.index(), "");
                break;
        }
    }

    /**
     * Video callbacks only log. No TapjoyEvent exists for video start, completion or error.
     */
    @Override
    public void videoComplete(){
        Log.d("ASE_Tapjoy",  "video complete");

    }

    @Override
    public void videoError(int errorId) {
        Log.d("ASE_Tapjoy",  "video error " + errorId);
    }

    @Override
    public void videoStart() {
        Log.d("ASE_Tapjoy",  "video start");
    }

    @Override
    public void getDisplayAdResponse(View view) {
        // Only stores the view. Showing it is left to showDisplayAd, so the game decides when it
        // appears.
        displayAdView = view;

        SendMessage(TapjoyEvent.TJEVENT_DISPLAY_AD_LOADED.index(), "");
    }

    @Override
    public void getDisplayAdResponseFailed(String error) {
        // The SDK's error text goes to the game prefixed with "Error : ".
        SendMessage(TapjoyEvent.TJEVENT_DISPLAY_AD_FAILED.index(), "Error : " + error);
    }

    @Override
    public void getFullScreenAdResponse() {
        SendMessage(TapjoyEvent.TJEVENT_FULLSCREEN_AD_LOADED.index(), "");
    }

    @Override
    public void getFullScreenAdResponseFailed(int error) {
        // The numeric error code is turned into text, for example "Error : 3" for code 3.
        SendMessage(TapjoyEvent.TJEVENT_FULLSCREEN_AD_FAILED.index(), "Error : " + error);
    }

    /**
     * Events sent to the game through SendMessage. The receiving side identifies each one by its
     * index number, so the numbers, not the constant order, must stay in step with it.
     */
    public enum TapjoyEvent{

        TJEVENT_DID_INIT(0),
        TJEVENT_FAILED_INIT(1),
        TJEVENT_DISPLAY_AD_LOADED(2),
        TJEVENT_DISPLAY_AD_FAILED(3),
        TJEVENT_FULLSCREEN_AD_LOADED(4),
        TJEVENT_FULLSCREEN_AD_FAILED(5),
        TJEVENT_FULLSCREEN_AD_DID_CLOSE(6),
        TJEVENT_FULLSCREEN_AD_DID_OPEN(7),
        TJEVENT_FULLSCREEN_AD_WILL_CLOSE(8),
        TJEVENT_FULLSCREEN_AD_WILL_OPEN(9),
        TJEVENT_OFFERS_DID_CLOSE(10),
        TJEVENT_OFFERS_DID_OPEN(11),
        TJEVENT_OFFERS_WILL_CLOSE(12),
        TJEVENT_OFFERS_WILL_OPEN(13);

        /**
         * Fixed when the constant is built. index() returns it unchanged.
         */
        private final int index;

        private TapjoyEvent(final int index){
            this.index = index;
        }

        public int index(){
            return index;
        }
    }

}
