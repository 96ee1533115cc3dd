/*
 * Gives the system this app's account authenticator through a bound service. onCreate builds one
 * Authenticator for each service instance and onBind returns its binder, so binding relies on
 * onCreate having run first. The authenticator answers an add request with an Intent for
 * AccountActivity that carries the system's response object, which the activity uses to report the
 * outcome. The other account operations either throw, return null or report that no feature is
 * present.
 */
package com.gp.syncroid.lite;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Binds the authenticator of the app's account type, which the system asks for before it lets
 * AccountActivity add the account. Adding one from the phone's settings opens AccountActivity.
 */
public class AuthenticatorService extends Service
{
	private Authenticator authenticator;

	@Override
	public void onCreate()
	{
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return authenticator.getIBinder();
	}

	static class Authenticator extends AbstractAccountAuthenticator
	{
		private final Context mContext;

		Authenticator(Context context)
		{
			super(context);
			mContext = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options)
		{
			Intent intent = new Intent(mContext, AccountActivity.class);
			// The response travels in the extras, which is how AccountActivity can reply to this
			// pending addAccount request.
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			Bundle bundle = new Bundle();
			// Returning KEY_INTENT instead of an account name tells AccountManager to start that
			// activity rather than finish the request here.
			bundle.putParcelable(AccountManager.KEY_INTENT, intent);
			return bundle;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
		{
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public String getAuthTokenLabel(String authTokenType)
		{
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
		{
			Bundle result = new Bundle();
			// Every feature query answers false, whatever features were asked for.
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			return result;
		}
	}
}
