package com.ralvanex.acountry.iap;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Skeleton: filled by the purchases work.
 */
public class SamsungIapHelper {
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

	public static SamsungIapHelper getInstance(Activity activity, int mode) {
		return new SamsungIapHelper();
	}

	public void setOnInitIapListener(OnInitIapListener listener) {
	}

	public void setOnGetItemListListener(OnGetItemListListener listener) {
	}

	public void bindIapService(OnIapBindListener listener) {
	}

	public void safeInitIap(Activity activity) {
	}

	public boolean safeGetItemList(Activity activity, String groupId, int start, int end, String type) {
		return false;
	}

	public void dismissProgressDialog() {
	}

	public void showIapDialog(Activity activity, String title, String message, boolean finish, Runnable onOk) {
	}

	public boolean isInitComplete() {
		return false;
	}

	public boolean isInstalledIapPackage(Activity activity) {
		return false;
	}

	public boolean isValidIapPackage(Activity activity) {
		return false;
	}

	public void showProgressDialog(Activity activity) {
	}

	public void startAccountActivity(Activity activity) {
	}

	public void onOkInstallIap() {
	}

	public void startPurchase(Activity activity, int requestCode, String groupId, String itemId) {
	}

	public void stopRunningTask() {
	}

	public void dispose() {
	}
}
