package com.ralvanex.acountry;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Skeleton: filled by the web dialog work.
 */
public class HttpDialog extends Dialog {
	public interface HttpDialogListener {
		void onComplete(Bundle values);
		void onCancel();
		void onError(String error);
		void onSocNetworkError(String error);
	}

	public HttpDialog(Context context, String url, HttpDialogListener listener, int netType, boolean devServer) {
		super(context);
	}

	public static boolean showHelp(Context context, String anchor, HashMap<String, String> params) {
		return false;
	}
}
