/*
 * Wraps the Facebook SDK's active Session in one shared helper that an Activity drives through its
 * lifecycle calls, and passes results to three optional delegates. init must run first, because
 * context_ is used both as a Context and as an Activity. onCreate then restores or creates the
 * active session. onStart, onStop, onActivityResult, login and logout call methods on
 * Session.getActiveSession() without a null check, so they need that session to exist. One
 * SessionStatusCallback reacts to state changes, keeping the static login flag and notifying the
 * session delegate. Dialogs report through the dialog delegate, and Graph or FQL queries report
 * through the request delegate.
 */
package com.gp.syncroid.lite.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;

public class FacebookHelper
{
    /**
     * Picks the WebDialog builder in showFBDialog; only FEED_DIALOG and REQUEST_DIALOG have cases,
     * so PAYMENT_DIALOG reaches default and nothing is shown.
     */
    public enum FBDialogType
    {
        FEED_DIALOG,
        REQUEST_DIALOG,
        PAYMENT_DIALOG,
    };

    /**
     * Created lazily by getInstance and never reset in this class, so the helper and its delegates
     * outlive any single activity.
     */
    private static FacebookHelper instance_;
    /**
     * Static and shared; set true only when the status callback sees an open session, and set
     * false on close or logout.
     */
    private static boolean isLogin_ = false;

    /**
     * Cast to Activity in onCreate, onActivityResult and login, so passing a non-Activity context
     * makes those casts throw ClassCastException.
     */
    private Context context_;
    private boolean saveSessionOnExit_;

    private SRFacebookSessionCallback fbSessionDelegate_;
    private SRFacebookDialogCallback fbDialogDelegate_;
    private SRFacebookRequestCallback fbRequestDelegate_;

    /**
     * A single instance, so onStart and onStop add and remove the same object that sessions are
     * opened with.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    /**
     * Synchronized so two threads cannot both see null and build separate helpers.
     */
    public static synchronized FacebookHelper getInstance()
    {
        if (instance_ == null)
        {
            instance_ = new FacebookHelper();
        }
        return instance_;
    }

    public void init(Context context, boolean saveSessionOnExit)
    {
        context_ = context;
        saveSessionOnExit_ = saveSessionOnExit;
    }

    /**
     * Reuses an already active session; otherwise it restores one from the saved bundle, and if
     * that gives none it creates a new session.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        Session session = Session.getActiveSession();
        if (session == null)
        {
            if (savedInstanceState != null)
            {
                session = Session.restoreSession(context_, null, statusCallback, savedInstanceState);
            }
            if (session == null)
            {
                session = new Session(context_);
            }
            Session.setActiveSession(session);
            // CREATED_TOKEN_LOADED means a cached token was found; opening it here lets the status
            // callback set isLogin_ without the user calling login.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
            {
                session.openForRead(new Session.OpenRequest((Activity) context_).setCallback(statusCallback));
            }
        }
    }

    public void setFacebookSessionDelegate(SRFacebookSessionCallback delegate)
    {
        fbSessionDelegate_ = delegate;
    }

    public void setFacebookDialogDelegate(SRFacebookDialogCallback delegate)
    {
        fbDialogDelegate_ = delegate;
    }

    public void setFacebookRequestDelegate(SRFacebookRequestCallback delegate)
    {
        fbRequestDelegate_ = delegate;
    }

    /**
     * The status callback is removed again in onStop, so session changes reach the delegates only
     * between onStart and onStop.
     */
    public void onStart()
    {
        Session.getActiveSession().addCallback(statusCallback);
    }

    public void onStop()
    {
        Session.getActiveSession().removeCallback(statusCallback);
    }

    /**
     * Must be forwarded from the hosting Activity so the session can finish a login that went
     * through another activity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Session.getActiveSession().onActivityResult((Activity) context_, requestCode, resultCode, data);
    }

    /**
     * Writes the session into the bundle that onCreate later hands to restoreSession.
     */
    public void onSaveInstanceState(Bundle saveState)
    {
        Session session = Session.getActiveSession();
        Session.saveSession(session, saveState);
    }

    /**
     * The listeners read fbDialogDelegate_ when the dialog completes, so a delegate set after the
     * dialog is shown still gets the result.
     */
    public void showFBDialog(FBDialogType dialogType, Bundle params)
    {
        switch (dialogType)
        {
            case FEED_DIALOG:
            {
                WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(context_, Session.getActiveSession(), params))
                        .setOnCompleteListener(new WebDialog.OnCompleteListener()
                        {

                            @Override
                            public void onComplete(Bundle values, FacebookException error)
                            {
                                if (fbDialogDelegate_ != null)
                                {
                                    fbDialogDelegate_.onComplete(values, error);
                                }
                            }
                        }).build();
                feedDialog.show();
                break;
            }
            case REQUEST_DIALOG:
            {
                WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(context_, Session.getActiveSession(),
                        params)).setOnCompleteListener(new WebDialog.OnCompleteListener()
                {

                    @Override
                    public void onComplete(Bundle values, FacebookException error)
                    {
                        if (fbDialogDelegate_ != null)
                        {
                            fbDialogDelegate_.onComplete(values, error);
                        }
                    }
                }).build();
                requestsDialog.show();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs a GET asynchronously; a graph object goes to onSuccess as JSON, otherwise an error goes
     * to onError, and a response with neither, or with no delegate set, is dropped.
     */
    public void requestGraphAPI(String graphPath, Bundle params)
    {

        Request request = new Request(Session.getActiveSession(), graphPath, params, HttpMethod.GET,
                new Request.Callback()
                {
                    @Override
                    public void onCompleted(Response response)
                    {
                        if (fbRequestDelegate_ != null)
                        {
                            GraphObject graphObject = response.getGraphObject();
                            FacebookRequestError error = response.getError();

                            if (graphObject != null)
                            {
                                fbRequestDelegate_.onSuccess(graphObject.getInnerJSONObject());
                            }
                            else if (error != null)
                            {
                                fbRequestDelegate_.onError(error.getException());
                            }
                        }
                    }
                });
        request.executeAsync();
    }

    /**
     * Same reply handling as requestGraphAPI, but the query travels as the "q" parameter to "/fql"
     * and runs as a one-request batch.
     */
    public void requestFQLQuery(String fqlQuery)
    {
        // Set up the query parameter
        Bundle params = new Bundle();
        params.putString("q", fqlQuery);

        // Make the API call
        Request request = new Request(Session.getActiveSession(), "/fql", params, HttpMethod.GET,
                new Request.Callback()
                {
                    @Override
                    public void onCompleted(Response response)
                    {
                        if (fbRequestDelegate_ != null)
                        {
                            GraphObject graphObject = response.getGraphObject();
                            FacebookRequestError error = response.getError();

                            if (graphObject != null)
                            {
                                fbRequestDelegate_.onSuccess(graphObject.getInnerJSONObject());
                            }
                            else if (error != null)
                            {
                                fbRequestDelegate_.onError(error.getException());
                            }
                        }
                    }
                });

        Request.executeBatchAsync(request);
    }

    /**
     * A session that is neither opened nor closed, such as a freshly created one, is opened in
     * place; an opened or closed one goes to openActiveSession, where true allows login UI.
     */
    public void login()
    {
        Session session = Session.getActiveSession();
        if (!session.isOpened() && !session.isClosed())
        {
            session.openForRead(new Session.OpenRequest((Activity) context_).setCallback(statusCallback));
        }
        else
        {
            Session.openActiveSession((Activity) context_, true, statusCallback);
        }
    }

    /**
     * Clearing the token means the next onCreate finds no cached token; isLogin_ is cleared at
     * once rather than waiting for the status callback.
     */
    public void logout()
    {
        Session session = Session.getActiveSession();

        if (!session.isClosed())
        {
            session.closeAndClearTokenInformation();
            isLogin_ = false;
        }
    }

    public boolean getIsFBLogin()
    {
        return isLogin_;
    }

    /**
     * When init was given saveSessionOnExit false, every exit clears the Facebook login.
     */
    public void onDestroy()
    {
        if (!saveSessionOnExit_)
        {
            logout();
        }
    }

    /**
     * Runs for each state change while registered; states such as opening match neither branch and
     * are ignored.
     */
    private class SessionStatusCallback implements Session.StatusCallback
    {

        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            // Respond to session state changes
            if (exception == null)
            {
                if (session.isOpened() && state.isOpened())
                {
                    // notify session success if the user has login
                    isLogin_ = true;
                    if (fbSessionDelegate_ != null)
                    {
                        fbSessionDelegate_.onLoginSuccess();
                    }
                }
                else if (session.isClosed() && state.isClosed())
                {
                    // notify session success if the user has logout
                    isLogin_ = false;
                    if (fbSessionDelegate_ != null)
                    {
                        fbSessionDelegate_.onLogoutSuccess();
                    }
                }
            }
            else
            {
                // Any exception goes to onError whatever the state, and isLogin_ is left
                // unchanged.
                if (fbSessionDelegate_ != null)
                {
                    fbSessionDelegate_.onError(exception);
                }
            }
        }

    };

}
