// Stand-in for the Facebook SDK, written for this project: a dialog showing a WebView on a dialog
// URL; the redirect to fbconnect://success or fbconnect://cancel ends it through OnCompleteListener.
package com.facebook.internal;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebDialog extends Dialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final String url;
    private OnCompleteListener listener;
    private boolean completed;
    private WebView webView;

    public WebDialog(Context context, String url) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.url = url;
    }

    public void setOnCompleteListener(OnCompleteListener listener) { this.listener = listener; }

    /** Test hook: the URL the dialog loads. */
    public String getUrl() { return url; }

    /** Test hook: the WebView, made when the dialog is first shown (null before). */
    public WebView getWebView() { return webView; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String u) {
                return handleRedirect(u);
            }

            @Override
            public void onReceivedError(WebView view, int code, String description, String failingUrl) {
                // The SDK reports a load error as a FacebookDialogException carrying the code and
                // URL, but here it is a plain FacebookException.
                complete(null, new FacebookException("WebView error " + code + ": " + description));
                dismiss();
            }
        });
        webView.loadUrl(url);
        setContentView(webView);
    }

    /** True when the URL ends the dialog (success or cancel); other URLs load in the WebView. */
    boolean handleRedirect(String u) {
        if (u == null) return false;
        if (u.startsWith("fbconnect://success")) {
            Bundle values = parse(u);
            // Only error, error_code and error_message are read, and only code 4201 counts as a
            // cancel, while the SDK also reads error_type and error_msg and treats access_denied
            // as a cancel.
            String error = values.getString("error"), code = values.getString("error_code");
            if (error == null && code == null) {
                complete(values, null);
            } else {
                String msg = values.getString("error_message", error != null ? error : "error " + code);
                complete(null, "4201".equals(code) ? new FacebookOperationCanceledException("User canceled the dialog") : new FacebookException(msg));
            }
            dismiss();
            return true;
        }
        if (u.startsWith("fbconnect://cancel")) {
            cancel();
            return true;
        }
        // Every other URL loads in the WebView, while the SDK hands URLs that are not dialog pages
        // to a browser activity.
        return false;
    }

    /** Back or fbconnect://cancel: the listener gets a cancel error, then the OnCancelListener runs. */
    @Override
    public void cancel() {
        complete(null, new FacebookOperationCanceledException("User canceled the dialog"));
        super.cancel();
    }

    private void complete(Bundle values, FacebookException error) {
        if (completed) return;
        completed = true;
        if (listener != null) listener.onComplete(values, error);
    }

    /** The query and fragment parameters of the URL, decoded. */
    private static Bundle parse(String u) {
        Bundle b = new Bundle();
        Uri uri = Uri.parse(u);
        for (String part : new String[] {uri.getEncodedQuery(), uri.getEncodedFragment()}) {
            if (part == null) continue;
            for (String pair : part.split("&")) {
                String[] kv = pair.split("=", 2);
                try {
                    if (kv[0].length() > 0)
                        b.putString(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                } catch (UnsupportedEncodingException ignored) {
                }
            }
        }
        return b;
    }
}
