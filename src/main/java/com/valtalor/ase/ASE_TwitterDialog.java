/*
 * Shows the Twitter authorization page in a full-screen WebView and reports the OAuth callback
 * through DialogListener. onCreate builds a FrameLayout with a title bar and the WebView, and
 * keeps it hidden while a ProgressDialog spinner shows during page loads. TwitterWebViewClient
 * intercepts navigation: a URL starting with ASE_Twitter.callbackUrlPrefix closes the dialog with
 * onComplete, or with onError when the URL contains "denied". A page load error also calls onError
 * and dismisses the dialog.
 */
package com.valtalor.ase;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ASE_TwitterDialog extends Dialog {
    static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    static final int MARGIN = 4;
    static final int PADDING = 2;
    private static final String TAG = "ASE_TwitterDialog";
    private String _url;
    private DialogListener _listener;
    private ProgressDialog _spinner;
    private WebView _webView;
    private FrameLayout _content;
    private TextView _title;

    public ASE_TwitterDialog(Context context, String url, DialogListener listener) {
        // A fullscreen theme with no title bar, so only the custom title TextView shows.
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        _url = url;
        _listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _spinner = new ProgressDialog(getContext());
        _spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        _spinner.setMessage("Loading...");
        _content = new FrameLayout(getContext());
        setUpTitle();
        setUpWebView();
        // All content stays invisible until onPageFinished, leaving the spinner as the only
        // feedback while the page loads.
        addContentView(_content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _content.setVisibility(View.INVISIBLE);
        Log.i(TAG, "showing Twitter dialog filling parents horizontally and vertically");
    }

    private void setUpTitle() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        _title = new TextView(getContext());
        _title.setText("Twitter");
        _title.setTextColor(Color.WHITE);
        _title.setTypeface(Typeface.DEFAULT_BOLD);
        _title.setBackgroundColor(0xFFBBD7E9);
        // Left padding is 6 px (MARGIN + PADDING), against 4 px on the other sides.
        _title.setPadding(MARGIN + PADDING, MARGIN, MARGIN, MARGIN);
        _title.setCompoundDrawablePadding(MARGIN + PADDING);
        _content.addView(_title);
    }

    private void setUpWebView() {
        _webView = new WebView(getContext());
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setSavePassword(false);
        _webView.setVerticalScrollBarEnabled(false);
        _webView.setHorizontalScrollBarEnabled(false);
        _webView.setWebViewClient(new TwitterWebViewClient());
                
        // The client is set before loading starts, so the first redirect is also intercepted.
        _webView.loadUrl(_url);
        _webView.setLayoutParams(FILL);
        _webView.setVisibility(View.INVISIBLE);
        _content.addView(_webView);
    }

    public static interface DialogListener {

        void onComplete(String value);

        void onError(String value);
    }

    private class TwitterWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "Redirect URL " + url);
            boolean done = true;
            if (url.startsWith(ASE_Twitter.callbackUrlPrefix)) {
            	Log.d(TAG, "found our redirect url. getting out of here and dismissing web view");
                // The text "denied" anywhere in the callback URL is taken as the user refusing
                // access.
                if (url.contains("denied")) {
                    _listener.onError("canceled");
                } else {
                    _listener.onComplete(url);
                }
                ASE_TwitterDialog.this.dismiss();
            } else {
            	done = !url.contains("authorize");
            }
            return done;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d(TAG, "Page error: " + description);
            _listener.onError(description);
            ASE_TwitterDialog.this.dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "Loading URL: " + url);
            super.onPageStarted(view, url, favicon);
            // Each new page hides the content and shows the spinner; onPageFinished reverses both.
            _spinner.show();
            _content.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
            // The page title replaces the default "Twitter" text only when the title is non-empty.
            String title = _webView.getTitle();
            if (title != null && title.length() > 0) {
                _title.setText(title);
            }
            _spinner.dismiss();
            _content.setBackgroundColor(Color.TRANSPARENT);
            _content.setVisibility(View.VISIBLE);
            _webView.setVisibility(View.VISIBLE);
            
        }
    }
}
