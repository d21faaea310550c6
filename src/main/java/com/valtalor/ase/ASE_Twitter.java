/*
 * Runs OAuth 1.0a login and signed REST calls against the Twitter API with the Scribe library, and
 * reports outcomes as TwitterEvent indexes through SendMessage. init must come first: on a
 * background thread it reads the session's access token and builds the OAuthService.
 * showLoginDialog() fetches a request token and opens ASE_TwitterDialog on the authorization URL.
 * The private overload takes oauth_verifier from the callback URL, and continueLoginWithVerifier
 * exchanges it for an access token, verifies it and stores it. Network work runs on new threads
 * and dialog work on the UI thread.
 */
package com.valtalor.ase;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class ASE_Twitter extends ASE_PluginBase {

	static final String TAG = "_Twitter";

	/**
	 * Scheme of the OAuth callback URL; ASE_TwitterDialog matches redirects on this prefix, and
	 * showLoginDialog(String) swaps it for http so java.net.URL can parse the result.
	 */
	public static final String callbackUrlPrefix = "twitterplugin";

	// Singleton stuff
	private static ASE_Twitter pInstance;

	/**
	 * Creates the shared instance on first call and returns that same instance afterwards.
	 */
	public static ASE_Twitter Instance() {
		if (pInstance == null) {
			pInstance = new ASE_Twitter();
		}
		return pInstance;
	}

	private ASE_TwitterSession _session;
	/**
	 * A non-null _accessToken is the whole logged-in test in isLoggedIn; _requestToken only
	 * matters between showLoginDialog() and continueLoginWithVerifier.
	 */
	private Token _accessToken;
	private Token _requestToken;
	private OAuthService _service;

	/**
	 * Screen name that follow waits to act on until login completes; empty means nothing is
	 * pending.
	 */
	private String _twitterToFollow = "";

	
	/**
	 * index() gives the integer passed as the first SendMessage argument; the success events carry
	 * the user name or response body, and the failure events carry error text or "cancelled".
	 */
	public enum TwitterEvent {
	    TWEVENT_DID_LOG(0),
	    TWEVENT_FAILED_LOG(1),
	    TWEVENT_DID_FOLLOWED(2),
	    TWEVENT_FAILED_FOLLOWED(3),
	    ;
	    
	    private final int index;
	    TwitterEvent(int index) {
	        this.index = index;
	    }
	    public int index() { return index; }
	}
	
	public interface OnRequestEnded {
		void onComplete (boolean success, String response);
	}

	private static final String apiUploadUrlPrefix = "https://api.twitter.com";
	private static final String apiUrlPrefix = "https://api.twitter.com";

	public ASE_Twitter() {
	}

	public void init(final String consumerKey, final String consumerSecret) {
		// Setup runs on a new thread, so _service can still be null when init returns;
		// showLoginDialog() only logs in that case.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("ASE_Twitter", "initializing Twitter service");
				_session = new ASE_TwitterSession(GetActivity());
				_accessToken = _session.getAccessToken();
				_service = new ServiceBuilder()
						.provider(TwitterApi.class)
						.apiKey(consumerKey)
						.apiSecret(consumerSecret)
						.callback(callbackUrlPrefix + "://connect")
						.build();
				Log.i("ASE_Twitter", "initialized Twitter service.");
			}
		}).start();
		
		// Runs at once on the calling thread, before the background setup finishes.
		SetMethodName("TwitterEvent");
	}

	// Log in/logout private methods
	private void showLoginDialog(String url) {
		// A login that is already held skips the dialog and reports success with the session's
		// user name.
		if (isLoggedIn()) {
			SendMessage(TwitterEvent.TWEVENT_DID_LOG.index, _session.getUsername());
		} else {
			
			runSafelyOnUiThread(new Runnable() {
				@Override
				public void run() {
					ASE_TwitterDialog.DialogListener listener = new ASE_TwitterDialog.DialogListener()
					{
						@Override
						public void onComplete(String value) {
							Log.i("ASE_Twitter", "login complete. fetching oauth_verifier");
		
							URL returnedUrl;
							try {
								value = value.replace(callbackUrlPrefix, "http");
								returnedUrl = new URL(value);
		
								String query = returnedUrl.getQuery();
								String verifier = null;
								boolean foundVerifier = false;
								// Keys and values are URL-decoded separately, and the loop stops
								// at the first oauth_verifier key.
								for (String pair : query.split("&")) {
									String[] keyval = pair.split("=");
									if (URLDecoder.decode(keyval[0])
											.equals("oauth_verifier")) {
										verifier = URLDecoder
												.decode(keyval[1]);
										foundVerifier = true;
										Log.i("ASE_Twitter", "found verifier");
										break;
									}
								}
		
								// A callback with no verifier is reported as a cancelled login.
								if (foundVerifier) {
									continueLoginWithVerifier(verifier);
								} else {
									SendMessage(TwitterEvent.TWEVENT_FAILED_LOG.index, "cancelled");
								}
		
							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
						}
		
						@Override
						public void onError(String value) {
							SendMessage(TwitterEvent.TWEVENT_FAILED_LOG.index, value);
						}
					};
					Log.i("ASE_Twitter", "prepping login dialog with url: "+ url);
					ASE_TwitterDialog dialog = new ASE_TwitterDialog(GetActivity(), url, listener);
					// Closing the dialog by cancelling reports the same "cancelled" failure as a
					// callback that has no verifier.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface arg0) {
							SendMessage(TwitterEvent.TWEVENT_FAILED_LOG.index, "cancelled");	
						}
					});
					dialog.show();
				}
			});
			
		}
	}

	/**
	 * Needs _requestToken from showLoginDialog() and _service from init. Any exception during the
	 * token exchange or the verify request sends TWEVENT_FAILED_LOG with the exception message,
	 * and nothing is stored.
	 */
	private void continueLoginWithVerifier(final String oauthVerifier) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Response response = null;
				Log.i("ASE_Twitter", "continuing login with verifier");
				try {
					Verifier verifier = new Verifier(oauthVerifier);

					Log.i("ASE_Twitter", "Fetching access token");
					_accessToken = _service.getAccessToken(_requestToken,
							verifier);
					Log.i("ASE_Twitter", "Got access token. preparing request to verify_credentials");

					// verify_credentials confirms that the new token works and supplies the name
					// that is stored with it.
					final OAuthRequest request = new OAuthRequest(Verb.GET,
							apiUrlPrefix + "/1.1/account/verify_credentials.json");

					_service.signRequest(_accessToken, request);

					response = request.send();
				} catch (IllegalArgumentException iae) {
					SendMessage(TwitterEvent.TWEVENT_FAILED_LOG.index,
							iae.getMessage());
					return;
				} catch (Exception e) {
					SendMessage(TwitterEvent.TWEVENT_FAILED_LOG.index,
							e.getMessage());
					return;
				}

				try {
					Log.i("ASE_Twitter", "credentials verified. getting body");

					// The "name" field of the JSON reply is saved in the session and sent with
					// TWEVENT_DID_LOG.
					JSONObject json = new JSONObject(response.getBody());
					String name = json.getString("name");
					_session.storeAccessToken(_accessToken, name);

					SendMessage(TwitterEvent.TWEVENT_DID_LOG.index, name);

					// Replays a follow that was requested before the login.
					if (_twitterToFollow != "") {
						follow(_twitterToFollow);
					}

				} catch (JSONException e) {
					SendMessage(TwitterEvent.TWEVENT_FAILED_LOG.index,
							e.getMessage());
				}
			}
		}).start();
	}

	// end login

	// Request methods
	public void follow(final String twitterToFollow) {
		// When logged in, this clears the pending target and posts friendships/create on a new
		// thread. Otherwise it stores the target and starts login, and continueLoginWithVerifier
		// calls back here afterwards.
		if (isLoggedIn()) {
			try {
				_twitterToFollow = "";
				new Thread(new Runnable() {
					@Override
					public void run() {
						Bundle params = new Bundle();
						params.putString("screen_name", twitterToFollow);
						params.putString("follow", "true");

						// On success the raw response body goes out with TWEVENT_DID_FOLLOWED; on
						// failure the error text goes out with TWEVENT_FAILED_FOLLOWED.
						performRequestInternal("POST", "/1.1/friendships/create.json",
								params, new OnRequestEnded() {

							@Override
							public void onComplete(boolean success, String message) {
								if (success) {
									SendMessage(TwitterEvent.TWEVENT_DID_FOLLOWED.index, message);
								} else {
									SendMessage(TwitterEvent.TWEVENT_FAILED_FOLLOWED.index, message);
								}
							}
						});
					}
				}).start();
			} catch (Exception e) {
				Log.i("ASE_Twitter", "error : " + e.getMessage());
			}

		} else {
			_twitterToFollow = twitterToFollow;
			showLoginDialog();
		}
	}

	/**
	 * With no callback, both the result and any error are dropped.
	 */
	private void performRequestInternal(String type, String path, Bundle params) {
		performRequestInternal(type, path, params, null);
	}

	/**
	 * Builds, signs and sends the request synchronously on the calling thread; both callers run it
	 * on a new thread.
	 */
	private void performRequestInternal(String type, String path,
			Bundle params, OnRequestEnded cbk) {
		try {
			Verb verb;
			// Only a case-insensitive "get" maps to GET; any other string, such as "delete", is
			// sent as POST.
			if (type.compareToIgnoreCase("get") == 0) {
				verb = Verb.GET;
			} else {
				verb = Verb.POST;
			}

			// Example: "1.1/statuses/home_timeline.json" becomes
			// "/1.1/statuses/home_timeline.json", so it joins apiUrlPrefix with exactly one slash.
			if( !path.startsWith("/") )
			{
				path = "/" + path;
			}
			
			final OAuthRequest request = new OAuthRequest(verb, apiUrlPrefix + path);

			if (params != null) {
				Set<String> allKeys = params.keySet();
				for (String key : allKeys) {
					// Every parameter goes into the query string, for POST as well as GET.
					request.addQuerystringParameter(key, params.getString(key));
				}
			}

			// Signing has to come after the parameters are added, because the OAuth signature
			// covers them.
			_service.signRequest(_accessToken, request);

			Response response = request.send();

			// A non-2xx code becomes an exception, so it takes the same failure path as a network
			// error.
			if (!response.isSuccessful()) {
				throw new Exception("Twitter returned status code: "
						+ response.getCode());
			}

			if (cbk != null) {
				cbk.onComplete(true, response.getBody());
			}

		} catch (Exception e) {

			String errorDescription = e.getMessage();
			if (cbk != null) {

				// A callback still gets non-null text when the exception carries no message.
				if (errorDescription == null) {
					errorDescription = "Error performing request";
				}

				cbk.onComplete(false, errorDescription);
			}

		}
	}

	/**
	 * Builds a multipart/form-data body by hand with two parts, the image as media[] and the
	 * status text, then signs and posts it. Any exception, including one from a missing "status"
	 * entry, is caught, and no outcome is reported.
	 */
	private void performMultipartRequestInternal(String path, Bundle params,
			byte[] image) {
		try {

			final OAuthRequest request = new OAuthRequest(Verb.POST, apiUrlPrefix + path);

			// The same boundary has to appear in the Content-Type header and in every delimiter
			// line written below.
			String boundary = "---------------------------14737809831466499882746641449";

			request.addHeader("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			request.addHeader("Connection", "Keep-Alive");

			ByteArrayOutputStream os = new ByteArrayOutputStream();

			os.write(("--" + boundary + "\r\n").getBytes());
			os.write("Content-Disposition: form-data; name=\"media[]\"; filename=\"screenshot.png\"\r\n"
					.getBytes());
			os.write("Content-Type: application/octet-stream\r\n\r\n"
					.getBytes());

			os.write(image);
			os.write("\r\n".getBytes());

			os.write(("--" + boundary + "\r\n").getBytes());

			os.write("Content-Disposition: form-data; name=\"status\"\r\n\r\n"
					.getBytes());
			os.write(params.getString("status").getBytes());
			os.write("\r\n".getBytes());

			// The trailing "--" marks the closing delimiter of the multipart body.
			os.write(("--" + boundary + "--\r\n").getBytes());

			request.addPayload(os.toByteArray());

			_service.signRequest(_accessToken, request);

			Response response = request.send();

			Log.i("ASE_Twitter", "Twitter response status code: " + response.getCode());

			if (!response.isSuccessful()) {
				throw new Exception("Twitter returned status code: "
						+ response.getCode());
			}

		} catch (Exception e) {

			// Failures are silently ignored
			e.getMessage();
		}
	}

	// end request methods

	// Public Methods

	public boolean isLoggedIn() {
		// Only checks that a token is held; it is not checked with the server.
		return _accessToken != null;
	}

	/**
	 * Fetches the request token off the UI thread and then opens the dialog on the UI thread
	 * through the private overload. Failures send TWEVENT_FAILED_LOG.
	 */
	public void showLoginDialog() {
		if (_service == null) {
			Log.i("ASE_Twitter", "service is null.  We can't do anything until init is called");
		} else {
			Log.i("ASE_Twitter", "spawning new thread to fetch reqeust token");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Kept in a field because continueLoginWithVerifier later exchanges this
						// same request token.
						_requestToken = _service.getRequestToken();
						Log.i("ASE_Twitter", "got reqeust token. showing login dialog");
						final String authUrl = _service.getAuthorizationUrl(_requestToken);
						runSafelyOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.i("ASE_Twitter", "showing login dialog");
								showLoginDialog(authUrl);
							}
						});
					} catch (Exception e) {
						// not logged in still
						SendMessage(TwitterEvent.TWEVENT_FAILED_LOG.index,
								e.getMessage());
						Log.i("ASE_Twitter", "error getting token: " + e.getMessage());
					}
				}
			}).start();
		}
	}

	/**
	 * Clears the stored token and both in-memory tokens, so isLoggedIn becomes false; a pending
	 * _twitterToFollow is left as it is.
	 */
	public void logout() {
		_session.resetAccessToken();
		_accessToken = null;
		_requestToken = null;
	}

	/**
	 * Uploads on a new thread; the outcome is only logged as a status code, and no TwitterEvent is
	 * sent.
	 */
	public void postUpdateWithImage(final String update, final byte[] image) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("ASE_Twitter", "got image bytes with length: " + image.length);

				Bundle params = new Bundle();
				params.putString("status", update);

				performMultipartRequestInternal(
						"/1.1/statuses/update_with_media.json", params, image);
			}
		}).start();
	}

	/**
	 * Turns the top-level keys of jsonString into string parameters read with getString; null or
	 * empty text sends no parameters. Malformed JSON is only logged, and no request is sent.
	 */
	public void performRequest(final String type, final String path,
			final String jsonString) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bundle bundle = null;
					if (jsonString != null && jsonString.length() > 0) {
						bundle = new Bundle();
						JSONObject json = new JSONObject(jsonString);
						Iterator<String> iter = json.keys();
						while (iter.hasNext()) {
							String key = iter.next();
							bundle.putString(key, json.getString(key));
						}
					}
					performRequestInternal(type, path, bundle);
				} catch (JSONException e) {
					Log.i("ASE_Twitter", "error decoding request data: " + e.getMessage());
				}
			}
		}).start();
	}

}
