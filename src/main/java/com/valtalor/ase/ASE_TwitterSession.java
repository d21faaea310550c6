/*
 * Persists one Twitter login (the OAuth access token, its secret and the account name) in a
 * private SharedPreferences file, so it survives a restart of the game. A token counts as stored
 * only when both token and secret are present. resetAccessToken clears the whole file, name
 * included.
 */
package com.valtalor.ase;

import android.content.Context;
import android.content.SharedPreferences;

import org.scribe.model.Token;

/**
 * Keeps the Twitter access token and the account name in the app's SharedPreferences, so a
 * login outlives a restart of the game.
 */
public class ASE_TwitterSession {

	private static final String TOKEN = "access_token";
	private static final String SECRET = "access_token_secret";
	private static final String NAME = "user_name";

	private final SharedPreferences prefs;

	public ASE_TwitterSession(Context context) {
		prefs = context.getSharedPreferences("ASE_TwitterSession", Context.MODE_PRIVATE);
	}

	/** The stored access token, or null when nothing is stored. */
	public Token getAccessToken() {
		String token = prefs.getString(TOKEN, null);
		String secret = prefs.getString(SECRET, null);
		return token == null || secret == null ? null : new Token(token, secret);
	}

	public void storeAccessToken(Token accessToken, String username) {
		// commit() writes synchronously, so the login is on disk before this method returns.
		prefs.edit()
				.putString(TOKEN, accessToken.getToken())
				.putString(SECRET, accessToken.getSecret())
				.putString(NAME, username)
				.commit();
	}

	public String getUsername() {
		return prefs.getString(NAME, "");
	}

	public void resetAccessToken() {
		prefs.edit().clear().commit();
	}
}
