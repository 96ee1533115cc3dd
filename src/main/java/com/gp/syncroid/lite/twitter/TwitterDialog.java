/*
 * Runs the OAuth authorisation step in a title-less, full-screen WebView dialog. Both
 * shouldOverrideUrlLoading and onPageStarted pass each URL to handleCallback, which reacts only to
 * URLs under the callback prefix; the first such URL ends the dialog through finish. The done flag
 * makes finish run once, so a callback seen by both hooks, or an error after it, reaches the
 * listener a single time, with either the callback URL or an error text.
 */
package com.gp.syncroid.lite.twitter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows Twitter's authorisation page in a WebView. When the page sends the browser to the
 * callback URL the dialog closes and hands that URL, with its verifier, to the listener; a denial
 * or a page that fails to load is reported as an error.
 */
public class TwitterDialog extends Dialog
{
	private final String url;
	private final TwitterDialogListener listener;
	private boolean done = false;

	public TwitterDialog(Context context, String url, TwitterDialogListener listener)
	{
		super(context);
		this.url = url;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
				// Returning true stops the WebView from trying to load the oauth: callback URL
				// itself.
				return handleCallback(newUrl);
			}

			@Override
			public void onPageStarted(WebView view, String newUrl, Bitmap favicon) {
				if (handleCallback(newUrl)) {
					// onPageStarted can see the callback when no override call came first, so
					// loading is stopped here as well.
					view.stopLoading();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				finish(null, description);
			}
		});
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.loadUrl(url);
	}

	private boolean handleCallback(String newUrl)
	{
		if (newUrl == null || !newUrl.startsWith(ConstantValues.TWITTER_CALLBACK_URL))
		{
			return false;
		}
		Uri uri = Uri.parse(newUrl);
		// A denied parameter, or a missing verifier, counts as a refusal, because the token
		// exchange needs the verifier.
		if (uri.getQueryParameter("denied") != null
				|| uri.getQueryParameter(ConstantValues.URL_PARAMETER_TWITTER_OAUTH_VERIFIER) == null)
		{
			finish(null, "denied");
		}
		else
		{
			finish(newUrl, null);
		}
		return true;
	}

	private void finish(String callbackUrl, String error)
	{
		if (done)
		{
			return;
		}
		done = true;
		dismiss();
		if (error == null)
		{
			listener.onComplete(callbackUrl);
		}
		else
		{
			listener.onError(error);
		}
	}
}
