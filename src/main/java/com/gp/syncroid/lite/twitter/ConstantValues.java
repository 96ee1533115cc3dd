/*
 * Shared constants for the Twitter OAuth sign-in: the consumer credentials, the callback prefix
 * TwitterDialog watches for, and the query name of the verifier it requires.
 */
package com.gp.syncroid.lite.twitter;

/**
 * The app's Twitter keys, the OAuth callback and the preference keys that hold the access token.
 */
public class ConstantValues
{
	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	/** The authorisation page sends the browser here with the verifier when the user allows the app. */
	public static final String TWITTER_CALLBACK_URL = "oauth://phonesync.twitter";
	public static final String URL_PARAMETER_TWITTER_OAUTH_VERIFIER = "oauth_verifier";

	/**
	 * Preference keys that hold the access token, its secret and the logged-in flag.
	 */
	public static final String PREFERENCE_TWITTER_OAUTH_TOKEN = "TWITTER_OAUTH_TOKEN";
	public static final String PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET = "TWITTER_OAUTH_TOKEN_SECRET";
	public static final String PREFERENCE_TWITTER_IS_LOGGED_IN = "TWITTER_IS_LOGGED_IN";
}
