/*
 * The catalogue and the owned purchases are static and shared by both services, and install()
 * clears them. finishPurchase answers whichever API opened the purchase screen last. The two APIs
 * are told apart by requestId, which the version 3 path sets to 0.
 */
package com.ralvanex.host;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.IMarketBillingService;
import com.ralvanex.acountry.ACountry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Used by the tests: stand-in for the Google Play store app's billing services, the version 3
 * service and the old MarketBillingService, bound through Robolectric once install() has run. The
 * purchase screen answers unpaid (the buyer cancels) unless a test called payNext. A paid purchase
 * is signed with a digest of its data in place of the store's RSA signature.
 */
public final class PlayStore {
    private static final String VENDING = "com.android.vending";
    private static final Map<String, JSONObject> SKUS = new HashMap<String, JSONObject>();
    private static final Map<String, JSONObject> OWNED = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, String> NOTIFIED = new HashMap<String, String>();
    /** Version 3: the purchase tokens consumed; old API: the notifications confirmed. */
    public static final List<String> CONSUMED = new ArrayList<String>();
    public static final List<String> CONFIRMED = new ArrayList<String>();
    private static boolean payNext;
    private static String buying;
    private static long requestId;
    private static int lastId;

    private PlayStore() {
    }

    public static void install() {
        SKUS.clear();
        OWNED.clear();
        NOTIFIED.clear();
        CONSUMED.clear();
        CONFIRMED.clear();
        payNext = false;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(VENDING),
                new ComponentName(VENDING, "InAppBillingService"), new Version3());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage(VENDING),
                new ComponentName(VENDING, "MarketBillingService"), new Market());
    }

    public static void price(String sku, String price, long micros, String currency) throws JSONException {
        SKUS.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                .put("price_amount_micros", micros).put("price_currency_code", currency).put("title", sku));
    }

    /** The next purchase is paid. */
    public static void payNext() {
        payNext = true;
    }

    /** The buyer leaves the open purchase screen, paid or cancelled, and the app gets the answer. */
    public static void finishPurchase(ACountry activity) throws JSONException {
        boolean paid = payNext;
        payNext = false;
        String id = "" + ++lastId;
        // The purchase data carries no developerPayload, though getBuyIntent receives one. The
        // store's version 3 purchase data echoes the payload back.
        JSONObject purchase = new JSONObject().put("orderId", "GPA." + id).put("packageName", activity.getPackageName())
                .put("productId", buying).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0);
        if (requestId == 0) {
            Intent data = new Intent().putExtra("RESPONSE_CODE", paid ? 0 : 1);
            if (paid) {
                OWNED.put("token" + id, purchase.put("purchaseToken", "token" + id));
                data.putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
            }
            activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                    paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        } else {
            broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId)
                    .putExtra("response_code", paid ? 0 : 1));
            if (paid) {
                NOTIFIED.put(id, purchase.put("notificationId", id).toString());
                broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", id));
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    public static String sign(String data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    private static PendingIntent purchaseScreen(String sku, long request) {
        buying = sku;
        requestId = request;
        Intent screen = new Intent().setComponent(new ComponentName(VENDING, "PurchaseActivity"));
        return PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static final class Version3 extends IInAppBillingService.Stub {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only version 3 and the inapp type are supported here, so a subs query gets 3. The
            // store also supports subscriptions.
            return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (SKUS.containsKey(sku)) {
                    details.add(SKUS.get(sku).toString());
                }
            }
            Bundle bundle = response(0);
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            int code = SKUS.containsKey(sku) ? 0 : 4;
            for (JSONObject purchase : OWNED.values()) {
                code = sku.equals(purchase.optString("productId")) ? 7 : code;
            }
            Bundle bundle = response(code);
            if (code == 0) {
                bundle.putParcelable("BUY_INTENT", purchaseScreen(sku, 0));
            }
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            // type and continuationToken are ignored, and every owned purchase comes in one
            // bundle. The bundle has no INAPP_PURCHASE_ITEM_LIST, which the store's bundle
            // includes.
            for (JSONObject purchase : OWNED.values()) {
                data.add(purchase.toString());
                signatures.add(sign(purchase.toString()));
            }
            Bundle bundle = response(0);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return OWNED.remove(purchaseToken) != null && CONSUMED.add(purchaseToken) ? 0 : 8;
        }
    }

    private static final class Market extends IMarketBillingService.Stub {
        @Override
        public Bundle sendBillingRequest(Bundle request) {
            String method = request.getString("BILLING_REQUEST");
            Bundle bundle = response(0);
            // Only REQUEST_PURCHASE gets a REQUEST_ID here. The store also returns one for the
            // other requests, such as GET_PURCHASE_INFORMATION and CONFIRM_NOTIFICATIONS.
            if ("REQUEST_PURCHASE".equals(method)) {
                bundle.putLong("REQUEST_ID", ++lastId);
                bundle.putParcelable("PURCHASE_INTENT", purchaseScreen(request.getString("ITEM_ID"), lastId));
            } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
                try {
                    JSONArray orders = new JSONArray();
                    for (String id : request.getStringArray("NOTIFY_IDS")) {
                        orders.put(new JSONObject(NOTIFIED.get(id)));
                    }
                    String data = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", orders).toString();
                    broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                            .putExtra("inapp_signed_data", data).putExtra("inapp_signature", sign(data)));
                } catch (JSONException e) {
                    bundle = response(6);
                }
            } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
                CONFIRMED.addAll(Arrays.asList(request.getStringArray("NOTIFY_IDS")));
            }
            return bundle;
        }
    }
}
