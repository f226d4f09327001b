/*
 * Items live in one static list that install() clears. The service and both activities answer from
 * that list and from payNext.
 */
package com.ralvanex.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.sec.android.iap.IAPConnector;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Used by the tests: stand-in for the Samsung In-App Purchase package (IAP 2), installed by
 * install(): its service, bound through Robolectric, and its account and payment activities,
 * which answer when a test calls signIn and finishPurchase. Payment answers unpaid (cancelled)
 * unless a test called payNext.
 */
public final class SamsungIap {
    private static final String IAP = "com.sec.android.iap";
    private static final List<String[]> ITEMS = new ArrayList<String[]>();
    private static boolean payNext;

    private SamsungIap() {
    }

    public static void install() {
        ITEMS.clear();
        payNext = false;
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = IAP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = IAP;
        shadowOf(app.getPackageManager()).installPackage(info);
        Intent bind = new Intent("com.sec.android.iap.service.iapService").setPackage(IAP);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = IAP;
        service.serviceInfo.name = IAP + ".service.IAPService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(IAP, service.serviceInfo.name), new Connector());
    }

    /** An item of a group on sale, with its price as shown and as a number. */
    public static void item(String groupId, String itemId, String priceString, double price, String currency) {
        ITEMS.add(new String[] {groupId, itemId, priceString, "" + price, currency});
    }

    /** The next purchase is paid. */
    public static void payNext() {
        payNext = true;
    }

    /** The account activity started last: the user signs in. */
    public static void signIn(Activity activity) {
        ShadowActivity.IntentForResult account = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(account.intent, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
    }

    /** The payment activity started last: the buyer leaves it, paid or cancelled. */
    public static void finishPurchase(Activity activity) throws JSONException {
        boolean paid = payNext;
        payNext = false;
        Intent payment = shadowOf(activity).getNextStartedActivityForResult().intent;
        String itemId = payment.getStringExtra("ITEM_ID");
        Intent data = new Intent().putExtra("THIRD_PARTY_NAME", payment.getStringExtra("THIRD_PARTY_NAME"))
                .putExtra("ITEM_ID", itemId).putExtra("STATUS_CODE", paid ? 0 : 1)
                .putExtra("ERROR_STRING", paid ? "" : "cancelled");
        if (paid) {
            String id = UUID.randomUUID().toString();
            data.putExtra("RESULT_OBJECT", new JSONObject().put("mItemId", itemId).put("mPaymentId", "payment-" + id)
                    .put("mPurchaseId", id).put("mVerifyUrl", "https://iap.test/verify").toString());
        }
        shadowOf(activity).receiveResult(payment, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        shadowOf(getMainLooper()).idle();
    }

    private static final class Connector extends IAPConnector.Stub {
        @Override
        public Bundle init(int mode) {
            Bundle bundle = new Bundle();
            bundle.putInt("STATUS_CODE", 0);
            bundle.putString("ERROR_STRING", "");
            return bundle;
        }

        @Override
        public Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum, int endNum, String itemType) {
            ArrayList<String> list = new ArrayList<String>();
            try {
                for (String[] item : ITEMS) {
                    if (item[0].equals(itemGroupId)) {
                        list.add(new JSONObject().put("mItemId", item[1]).put("mItemPriceString", item[2])
                                .put("mItemPrice", Double.parseDouble(item[3])).put("mCurrencyUnit", item[4]).toString());
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            Bundle bundle = init(mode);
            bundle.putStringArrayList("RESULT_LIST", list);
            return bundle;
        }
    }
}
