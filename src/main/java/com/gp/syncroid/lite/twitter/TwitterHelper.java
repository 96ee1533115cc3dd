/*
 * Runs Twitter OAuth login and status posting through twitter4j as one shared helper, keeping the
 * access token in the default SharedPreferences. init must run first, because it builds the
 * TwitterFactory and the ProgressDialog that every task shows and cancels. Login runs as a chain:
 * TwitterAuthenticateTask fetches a request token, TwitterDialog reports to loginListner, and
 * TwitterGetAccessTokenTask exchanges the verifier, saves the token and tells the delegate.
 * updateStatus posts at once when a token is held; otherwise it keeps the message and runs that
 * login chain first. The steps hand state to each other through fields.
 */
package com.gp.syncroid.lite.twitter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterHelper {

    /**
     * Reset to null by logout and onDestroy, so the next getInstance returns a new helper that
     * needs init and onCreate again.
     */
    private static TwitterHelper instance_;
    private static boolean isLogin_ = false;

    private Context context_;
    private boolean saveSessionOnExit_;

    private SRTwitterLoginDialogCallback twitterDialogListener_;

    /**
     * Cleared when each authenticate task starts, then read again by the access-token task, so the
     * verifier is exchanged against the same token the dialog used.
     */
    private RequestToken requestToken = null;

    private TwitterFactory twitterFactory = null;
    private Twitter twitter;
    /**
     * Set from preferences in onCreate or after an exchange; with isLogin_ it decides whether
     * login and updateStatus skip authentication.
     */
    private AccessToken accessToken_ = null;
    /**
     * True when updateStatus started the current login, so the access-token task posts pendingMsg
     * afterwards.
     */
    private boolean isupdatingStatus;
    private String pendingMsg;

    private ProgressDialog mSpinner;
    
    private TwitterHelper()
    {
    	
    }
	public static synchronized TwitterHelper getInstance()
    {
        if (instance_ == null)
        {
            instance_ = new TwitterHelper();
        }
        return instance_;
    }
 
	/**
	 * context must be able to host a dialog, since the ProgressDialog is built from it; twitter
	 * starts without a token and the access-token task uses it for the exchange.
	 */
	public void init(Context context, boolean saveSessionOnExit)
    {
        context_ = context;
        saveSessionOnExit_ = saveSessionOnExit;

		ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
		configurationBuilder.setOAuthConsumerKey(ConstantValues.TWITTER_CONSUMER_KEY);
		configurationBuilder.setOAuthConsumerSecret(ConstantValues.TWITTER_CONSUMER_SECRET);
	
		configurationBuilder.setUseSSL(true);
		Configuration configuration = configurationBuilder.build();
		twitterFactory = new TwitterFactory(configuration);
		twitter = twitterFactory.getInstance();
		
		mSpinner = new ProgressDialog(context);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");

    }
    

	
    /**
     * Restores login only when the saved flag is true, using the stored token and secret without
     * contacting Twitter.
     */
    public void onCreate(Bundle savedInstanceState)
    {
    	
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context_);
		
		if (preferences.getBoolean(ConstantValues.PREFERENCE_TWITTER_IS_LOGGED_IN, false)) {
			
			String accessTokenString 		= preferences.getString(ConstantValues.PREFERENCE_TWITTER_OAUTH_TOKEN, "");
			String accessTokenSecret	 	= preferences.getString(ConstantValues.PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET, "");
			accessToken_ = new AccessToken(accessTokenString, accessTokenSecret);
			isLogin_ = true;
		}
    }
    
    
    public void setTwitterLoginDialogListner(
			SRTwitterLoginDialogCallback delegate)
    {
    	twitterDialogListener_=delegate;	
		
	}

    public void onDestroy()
    {
        if (!saveSessionOnExit_)
        {
            logout();
        }
        // Runs even when the session is kept, so a later getInstance always builds a new helper.
        instance_=null;
    }
 
   
    
    
    
    /**
     * With a restored token this only calls onLoginSuccess; otherwise clearing isupdatingStatus
     * stops a plain login from posting an old pendingMsg.
     */
    public void login()
    {
	    if(accessToken_ != null && isLogin_)
	    {
			if(twitterDialogListener_ != null)
			{
				twitterDialogListener_.onLoginSuccess();
			}
	    }
    	else
    	{
    		isupdatingStatus=false;
        	new TwitterAuthenticateTask().execute();
    	}
		
    }
    
    /**
     * Example: updateStatus("hi") without a token stores "hi" and logs in; the access-token task
     * then calls updateStatus("hi") again, which posts it if login worked.
     */
    public void updateStatus(String msg) 
    {
 	    if(accessToken_ != null && isLogin_)
 	    {
			new TwitterUpdateStatusTask().execute(msg);			
 	    }
     	else
     	{
     		isupdatingStatus=true;
     		pendingMsg=msg;
         	new TwitterAuthenticateTask().execute();
     	}
		
    }
    
    
    
	/**
	 * Also called by the authenticate task when no request token was fetched; clearing
	 * isupdatingStatus drops any waiting tweet.
	 */
	TwitterDialogListener loginListner = new TwitterDialogListener() {

		@Override
		public void onError(String value) {
			isLogin_ = false;
			if(twitterDialogListener_ != null)
			{
				twitterDialogListener_.onError("Error in login");
			}
			isupdatingStatus=false;
		}

		@Override
		public void onComplete(String value) {
			// A value without the verifier parameter gives null, and the access-token task then
			// reports an error.
			Uri uri = Uri.parse(value);
			String verifier = uri.getQueryParameter(ConstantValues.URL_PARAMETER_TWITTER_OAUTH_VERIFIER);
			new TwitterGetAccessTokenTask().execute(verifier);
		}
	};
    
    /**
     * Only the saved flag is cleared; onCreate ignores the stored token while it is false. No
     * delegate callback is made.
     */
    public void logout()
    {
	 		isLogin_ = false;
	 		accessToken_ = null;

	 		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context_);
	 		
	 		Editor twitterEditor = preferences.edit();
	 		twitterEditor.putBoolean(ConstantValues.PREFERENCE_TWITTER_IS_LOGGED_IN, false);
	 		twitterEditor.commit();
	 		instance_=null;    	
    }

	public TwitterFactory getTwitterFactory() {
		return twitterFactory;
	}

	public void setTwitterFactory(AccessToken accessToken) {
		twitter = twitterFactory.getInstance(accessToken);
	}
	
	public Twitter getTwitter() {
		return twitter;
	}

	
	public RequestToken getRequestToken() {
		// Fetched once per login and reused by the token exchange. It stays null after a failed
		// fetch, so the next call tries again.
		if (requestToken == null) {
			try {
				requestToken = twitterFactory.getInstance().getOAuthRequestToken(ConstantValues.TWITTER_CALLBACK_URL);
			} catch (TwitterException e) {
				// The exception is only printed, so callers see null and the next call fetches
				// again.
				e.printStackTrace();
			}
		}
		return requestToken;
	}

	
	/**
	 * Fetches the token off the UI thread; onPostExecute, on the UI thread, opens the dialog or
	 * reports the error through loginListner.
	 */
	class TwitterAuthenticateTask extends AsyncTask<String, String, RequestToken> {


		
		
		@Override
		protected void onPreExecute()
		{
			mSpinner.show();
		}

		@Override
		protected void onPostExecute(RequestToken requestToken) {
			if (requestToken != null) {
				new TwitterDialog(context_, requestToken.getAuthorizationURL(), loginListner).show();
			} else {
				loginListner.onError(null);
			}
			mSpinner.cancel();
		}

		@Override
		protected RequestToken doInBackground(String... params) {
			// A request token is good for one exchange, so each login fetches a new one.
			requestToken = null;
			return getRequestToken();
		}
		
	}

	
	
	class TwitterGetAccessTokenTask extends AsyncTask<String, String, String> {


		
		@Override
		protected void onPreExecute()
		{
			mSpinner.setMessage("Processing...");
			mSpinner.show();
		}
		
		@Override
		protected void onPostExecute(String userName) {
			if (userName != null) {
				if(twitterDialogListener_ != null)
				{
					twitterDialogListener_.onLoginSuccess();
				}
				isLogin_=true;
			} else {
				if(twitterDialogListener_ != null)
				{
					twitterDialogListener_.onError("Error in login");
				}
				isLogin_=false;
			}
			mSpinner.cancel();
			
			// Posts the tweet that was waiting on login.
			// The flag is cleared first, so a failed login that asks again keeps the tweet waiting.
			if(isupdatingStatus)
			{
				isupdatingStatus=false;
				updateStatus(pendingMsg);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// The exchange uses the shared twitter from init and the cached request token, which
			// must be the one the dialog authorized.
			Twitter twitter = getTwitter();
			RequestToken requestToken = getRequestToken();

			// A null verifier skips the exchange and returns null.
			if (params[0] != null) {

				try {
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, params[0]);
					
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context_);
					Editor twitterEditor = preferences.edit();
					
					twitterEditor.putString(ConstantValues.PREFERENCE_TWITTER_OAUTH_TOKEN, accessToken.getToken());
					twitterEditor.putString(ConstantValues.PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET, accessToken.getTokenSecret());
					twitterEditor.putBoolean(ConstantValues.PREFERENCE_TWITTER_IS_LOGGED_IN, true);			
					twitterEditor.commit();
					
					accessToken_ = accessToken;
					User user = twitter.showUser(accessToken.getUserId());
					return user.getName();

				} catch (TwitterException e) {
					e.printStackTrace();

				}
			}

			return null;
		}

		
		
		
	}

	
	class TwitterUpdateStatusTask extends AsyncTask<String, String, Boolean> {
		
		
		@Override
		protected void onPreExecute()
		{
			mSpinner.setMessage("Updating status...");
			mSpinner.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// doInBackground returns only true or false, so unboxing here cannot meet null.
			if (result) {
				Toast.makeText(context_, "Tweet successfully", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(context_, "Tweet failed", Toast.LENGTH_SHORT).show();
			}
			mSpinner.cancel();
		}

		@Override
		protected Boolean doInBackground(String... msg) {
			try {
				// Builds a new instance bound to accessToken_ for each post, leaving the shared
				// twitter unchanged.
				getTwitterFactory().getInstance(accessToken_).updateStatus(msg[0]);
				return true;
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			return false;
		}

	}
}
