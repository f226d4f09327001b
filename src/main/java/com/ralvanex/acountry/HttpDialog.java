/*
 * Runs a web login inside a dialog and turns its outcome into one listener call. The constructor
 * reads redirect_uri from the login URL, and the WebViewClient stops the first navigation that
 * starts with it and reports its parameters. takeListener is the shared exit: it clears the
 * listener and dismisses, so whichever of redirect, load error or Back comes first is the only
 * outcome heard. The help page has no redirect_uri and a null listener, so links load inside it
 * and errors or Back only close it.
 */
package com.ralvanex.acountry;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * A full-screen dialog holding a WebView that loads a network's login page (netType is the
 * network id: 3 MoiMir, 4 the OK web login, ...) or, with no listener, the help page. When the
 * page redirects to the login URL's own redirect_uri, the redirect's query and fragment
 * parameters and the whole address ("URL") reach onComplete, or onSocNetworkError when the
 * network answered with an "error" parameter. A page that fails to load gives onError, and Back
 * gives onCancel. The listener hears one outcome only.
 */
public class HttpDialog extends Dialog {
	public interface HttpDialogListener {
		void onComplete(Bundle values);
		void onCancel();
		void onError(String error);
		void onSocNetworkError(String error);
	}

	private static final String HELP_PAGE = "file:///android_asset/help.html";

	private HttpDialogListener listener;

	public HttpDialog(Context context, String url, HttpDialogListener listener, final int netType, boolean devServer) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.listener = listener;
		// getQueryParameter decodes the value, or returns null when the URL has no redirect_uri. A
		// null redirect turns interception off, so every link loads in the view.
		final String redirect = Uri.parse(url).getQueryParameter("redirect_uri");
		Logger.info("[HttpDialog] network " + netType + " loads " + url);

		WebView web = new WebView(context);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String to) {
				// A prefix match: for a redirect_uri R, a navigation to R?code=1#state=2 is
				// caught.
				if (redirect == null || !to.startsWith(redirect))
					return false;
				Logger.info("[HttpDialog] network " + netType + " redirected to " + to);
				Uri uri = Uri.parse(to);
				Bundle values = new Bundle();
				// The query is read before the fragment, so a key found in both keeps the
				// fragment's value. Example: R?code=1#access_token=t gives code=1, access_token=t
				// and URL.
				putParameters(values, uri.getEncodedQuery());
				putParameters(values, uri.getEncodedFragment());
				values.putString("URL", to);
				HttpDialogListener l = takeListener();
				// An error parameter wins over all others, and error_description is appended as
				// found. Example: error=access_denied with no description gives "access_denied:
				// null".
				if (l != null && values.containsKey("error"))
					l.onSocNetworkError(values.getString("error") + ": " + values.getString("error_description"));
				else if (l != null)
					l.onComplete(values);
				// Returning true stops the WebView from loading the redirect target.
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				HttpDialogListener l = takeListener();
				if (l != null)
					l.onError(errorCode + " " + description + " " + failingUrl);
			}
		});
		setContentView(web);
		// Only a cancel (Back) runs this. The dismiss in takeListener is not a cancel, so a
		// finished login does not also report onCancel.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				HttpDialogListener l = takeListener();
				if (l != null)
					l.onCancel();
			}
		});
		web.loadUrl(url);
	}

	/** Closes the dialog and hands over the listener, once. */
	private HttpDialogListener takeListener() {
		// The field is cleared before dismiss, so any callback that arrives later finds null and
		// reports nothing.
		HttpDialogListener l = listener;
		listener = null;
		dismiss();
		return l;
	}

	private static void putParameters(Bundle values, String encoded) {
		if (encoded == null)
			return;
		for (String pair : encoded.split("&")) {
			// A limit of 2 keeps any '=' inside the value. A pair with no '=', or the empty piece
			// from "&&", is dropped. Decoding happens after splitting, so an encoded '&' or '='
			// stays part of the value.
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				values.putString(Uri.decode(kv[0]), Uri.decode(kv[1]));
		}
	}

	/**
	 * Opens the help page that ships with the app at the anchor, with the parameters in its query.
	 */
	public static boolean showHelp(Context context, String anchor, HashMap<String, String> params) {
		// appendQueryParameter encodes each key and value; HashMap order means the parameters come
		// in no fixed order.
		Uri.Builder help = Uri.parse(HELP_PAGE).buildUpon();
		for (Map.Entry<String, String> p : params.entrySet())
			help.appendQueryParameter(p.getKey(), p.getValue());
		// Always returns true once the dialog is shown.
		new HttpDialog(context, help.fragment(anchor).build().toString(), null, 0, false).show();
		return true;
	}
}
