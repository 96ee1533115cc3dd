// Stand-in for the Facebook Android SDK 3.x (a sign-in service that cannot be had here): the feed
// and requests dialogs show their parameters with a Post and a Cancel button instead of
// Facebook's web page, and complete through their listener.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {
    private OnCompleteListener listener;
    private boolean completed = false;

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    WebDialog(Context context, String action, Bundle params, OnCompleteListener listener) {
        super(context);
        this.listener = listener;
        setTitle(action);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String key : new String[] { "name", "description", "message", "link" }) {
            if (params != null && params.getString(key) != null) {
                TextView text = new TextView(context);
                text.setText(params.getString(key));
                layout.addView(text);
            }
        }
        Button post = new Button(context);
        post.setText("Post");
        post.setOnClickListener(v -> {
            Bundle values = new Bundle();
            // Both builders answer with a post_id taken from the clock; the SDK's feed dialog
            // returns the real post id, and its requests dialog a request id and recipients.
            values.putString("post_id", Long.toString(System.currentTimeMillis()));
            complete(values, null);
        });
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        // Cancel reports a plain FacebookException; the SDK reports
        // FacebookOperationCanceledException, its subclass.
        cancel.setOnClickListener(v -> complete(null, new FacebookException("User canceled the dialog")));
        layout.addView(post);
        layout.addView(cancel);
        setContentView(layout);
        setOnCancelListener(d -> complete(null, new FacebookException("User canceled the dialog")));
    }

    private void complete(Bundle values, FacebookException error) {
        if (!completed) {
            completed = true;
            dismiss();
            if (listener != null) {
                listener.onComplete(values, error);
            }
        }
    }

    private static class Builder<T extends Builder<?>> {
        private final Context context;
        private final String action;
        private final Bundle params;
        private OnCompleteListener listener;

        Builder(Context context, String action, Bundle params) {
            this.context = context;
            this.action = action;
            this.params = params;
        }

        @SuppressWarnings("unchecked")
        public T setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return (T) this;
        }

        public WebDialog build() {
            return new WebDialog(context, action, params, listener);
        }
    }

    public static class FeedDialogBuilder extends Builder<FeedDialogBuilder> {
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, "feed", parameters);
        }
    }

    public static class RequestsDialogBuilder extends Builder<RequestsDialogBuilder> {
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, "apprequests", parameters);
        }
    }
}
