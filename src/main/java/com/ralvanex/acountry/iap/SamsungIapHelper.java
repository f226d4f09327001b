/*
 * Each helper is a new object that keeps the application context, the connector from
 * bindIapService, one running IapTask and whether init succeeded. The expected order is bind, then
 * safeInitIap, then safeGetItemList. A task takes the connector at the moment it is created, so a
 * task made before the bind completes gets -1000. Results reach the caller through listeners set
 * beforehand, and dispose unbinds and resets the state.
 */
package com.ralvanex.acountry.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralvanex.acountry.Logger;
import com.ralvanex.icefarm.ru.R;
import com.sec.android.iap.IAPConnector;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Samsung In-App Purchase (IAP 2): the IAP package on the device, its account activity (its
 * result comes with request code 2), its payment activity, and its bound service, which
 * initialises IAP and lists the items of a group in a background task, one task at a time.
 */
public class SamsungIapHelper {
	static final String IAP_PACKAGE = "com.sec.android.iap";
	static final String IAP_SERVICE = "com.sec.android.iap.service.iapService";

	public interface OnInitIapListener {
		void onSucceedInitIap();
	}

	public interface OnGetItemListListener {
		void onSucceedGetItemList(ArrayList<ItemVO> list);
		void onErrorGetItemList(int errorCode);
	}

	public interface OnIapBindListener {
		void onBindIapFinished(int result);
	}

	private Context mContext;
	/**
	 * Passed as is to the service's init and getItemList.
	 */
	private int mMode;
	private IAPConnector mIapConnector = null;
	private ServiceConnection mServiceConn = null;
	private OnInitIapListener mOnInitIapListener = null;
	private OnGetItemListListener mOnGetItemListListener = null;
	/**
	 * At most one task runs at a time. It is cleared in onPostExecute or by stopRunningTask, and
	 * new tasks are refused while it is set.
	 */
	private IapTask mTask = null;
	/**
	 * Set by the last init task, and true only when that task's STATUS_CODE was 0.
	 */
	private boolean mInitComplete = false;
	private ProgressDialog mProgressDialog = null;

	private SamsungIapHelper(Activity activity, int mode) {
		// Only the application context is kept, which is why dialogs and activity starts take an
		// activity as an argument.
		mContext = activity.getApplicationContext();
		mMode = mode;
	}

	public static SamsungIapHelper getInstance(Activity activity, int mode) {
		// Returns a new helper on every call, so callers must keep the one they bound.
		return new SamsungIapHelper(activity, mode);
	}

	public void setOnInitIapListener(OnInitIapListener listener) {
		mOnInitIapListener = listener;
	}

	public void setOnGetItemListListener(OnGetItemListListener listener) {
		mOnGetItemListListener = listener;
	}

	/**
	 * The listener gets 0 once the IAP service is bound, else -1.
	 */
	public void bindIapService(final OnIapBindListener listener) {
		if (mIapConnector != null) {
			// When already bound, the listener is answered at once, on the calling thread.
			listener.onBindIapFinished(0);
			return;
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mIapConnector = IAPConnector.Stub.asInterface(service);
				listener.onBindIapFinished(mIapConnector != null ? 0 : -1);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mIapConnector = null;
			}
		};
		// A failed bind drops the connection and the listener hears -1 at once; after a successful
		// bind it hears later, from onServiceConnected.
		if (!mContext.bindService(new Intent(IAP_SERVICE).setPackage(IAP_PACKAGE), mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onBindIapFinished(-1);
		}
	}

	/**
	 * Initialises IAP unless a task is running; a failure is shown in a dialog.
	 */
	public void safeInitIap(Activity activity) {
		if (mTask == null) {
			// A null groupId makes the task call init instead of getItemList; while another task
			// runs, this call does nothing.
			mTask = new IapTask(activity, null, 0, 0, null);
			mTask.execute();
		}
	}

	/**
	 * False while another task is running.
	 */
	public boolean safeGetItemList(Activity activity, String groupId, int start, int end, String type) {
		if (mTask != null)
			return false;
		mTask = new IapTask(activity, groupId, start, end, type);
		mTask.execute();
		return true;
	}

	/**
	 * The service's init (groupId null) or item list; its status is STATUS_CODE, -1000 when the
	 * service could not be asked.
	 */
	private class IapTask extends AsyncTask<Void, Void, Bundle> {
		private final Activity mActivity;
		private final String mGroupId;
		private final int mStart;
		private final int mEnd;
		private final String mType;
		/**
		 * Read when the task is created, so the task uses the connector bound at that moment; a
		 * null connector leads to -1000.
		 */
		private final IAPConnector mConnector = mIapConnector;

		IapTask(Activity activity, String groupId, int start, int end, String type) {
			mActivity = activity;
			mGroupId = groupId;
			mStart = start;
			mEnd = end;
			mType = type;
		}

		@Override
		protected Bundle doInBackground(Void... params) {
			try {
				if (mConnector == null)
					return null;
				return mGroupId == null ? mConnector.init(mMode) :
						mConnector.getItemList(mMode, mContext.getPackageName(), mGroupId, mStart, mEnd, mType);
			} catch (RemoteException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bundle result) {
			// Cleared first, so a listener can start the next task from inside its callback.
			mTask = null;
			// A missing result, from a null connector or a RemoteException, becomes -1000.
			int status = result == null ? -1000 : result.getInt("STATUS_CODE");
			if (mGroupId == null) {
				// A failed init leaves mInitComplete false and shows the service's ERROR_STRING,
				// or an empty message when there was no result. The init listener hears only of
				// success.
				mInitComplete = status == 0;
				if (mInitComplete && mOnInitIapListener != null)
					mOnInitIapListener.onSucceedInitIap();
				else if (!mInitComplete)
					showIapDialog(mActivity, mActivity.getString(R.string.in_app_purchase), result == null ? "" : result.getString("ERROR_STRING"), false, null);
				return;
			}
			ArrayList<ItemVO> items = new ArrayList<ItemVO>();
			try {
				if (status == 0)
					for (String item : result.getStringArrayList("RESULT_LIST"))
						items.add(new ItemVO(item));
			} catch (JSONException e) {
				Logger.error("[SamsungIapHelper] wrong item: " + e.getMessage());
				// One malformed item turns the whole list into error -1002, and the items parsed
				// before it are dropped.
				status = -1002;
			}
			if (mOnGetItemListListener == null)
				return;
			if (status == 0)
				mOnGetItemListListener.onSucceedGetItemList(items);
			else
				mOnGetItemListListener.onErrorGetItemList(status);
		}
	}

	public boolean isInitComplete() {
		return mInitComplete;
	}

	public boolean isInstalledIapPackage(Activity activity) {
		try {
			activity.getPackageManager().getApplicationInfo(IAP_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The installed IAP package is valid when it has the IAP service.
	 */
	public boolean isValidIapPackage(Activity activity) {
		// resolveService gives null when no service in that package matches the intent.
		return activity.getPackageManager().resolveService(new Intent(IAP_SERVICE).setPackage(IAP_PACKAGE), 0) != null;
	}

	public void startAccountActivity(Activity activity) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(IAP_PACKAGE, IAP_PACKAGE + ".activity.AccountActivity"));
		activity.startActivityForResult(intent, 2);
	}

	public void startPurchase(Activity activity, int requestCode, String groupId, String itemId) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(IAP_PACKAGE, IAP_PACKAGE + ".activity.PaymentMethodListActivity"));
		intent.putExtra("THIRD_PARTY_NAME", activity.getPackageName());
		intent.putExtra("ITEM_GROUP_ID", groupId);
		intent.putExtra("ITEM_ID", itemId);
		// The caller chooses requestCode, so its onActivityResult can tell purchase results apart
		// from the account activity's code 2.
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Opens the IAP package's page in Samsung Apps, to install it.
	 */
	public void onOkInstallIap() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + IAP_PACKAGE));
		// Started from the application context, which Android allows only with
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	public void showProgressDialog(Activity activity) {
		// Any earlier dialog is dismissed first, so only one progress dialog is tracked at a time.
		dismissProgressDialog();
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	public void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		mProgressDialog = null;
	}

	/**
	 * A message with an OK button, which runs onOk; a cancelable one also goes with Back. The game
	 * goes on either way: only purchases are out.
	 */
	public void showIapDialog(Activity activity, String title, String message, boolean cancelable, final Runnable onOk) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (onOk != null)
						onOk.run();
				}
			}).show();
	}

	public void stopRunningTask() {
		// cancel(true) keeps onPostExecute from running, so the listeners hear nothing from a
		// stopped task.
		if (mTask != null)
			mTask.cancel(true);
		mTask = null;
	}

	public void dispose() {
		dismissProgressDialog();
		// Unbinds only when bindIapService made a connection; a failed bind already set
		// mServiceConn back to null.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mIapConnector = null;
		mInitComplete = false;
	}
}
