/*
 * Keeps its catalogue, pending receipts and the payNext flag in static fields shared by all tests,
 * so enable() must run first to clear them. answer() idles the main looper, takes each service
 * start aimed at the App Tester package and replies with a broadcast built from the request's own
 * input, idling again so that follow-up requests are answered in the same call. Fulfillment
 * requests get no broadcast and only move a receipt from UNFULFILLED to FULFILLED.
 */
package com.ralvanex.host;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Used by the tests: stand-in for Amazon's App Tester, which answers the real Appstore SDK in its
 * sandbox mode (a debuggable app on a device with debug.amazon.sandboxmode set, as enable() makes
 * it). The SDK starts App Tester's command service with each request; answer() replies to each by
 * the broadcast that the SDK's ResponseReceiver takes. Products are the ones a test priced; a
 * purchase answers unpaid (FAILED) unless a test called payNext.
 */
public final class AmazonAppTester {
    private static final Map<String, JSONObject> ITEMS = new HashMap<String, JSONObject>();
    private static final Map<String, JSONObject> UNFULFILLED = new LinkedHashMap<String, JSONObject>();
    /** The receipts the app fulfilled. */
    public static final List<String> FULFILLED = new ArrayList<String>();
    private static boolean payNext;

    private AmazonAppTester() {
    }

    public static void enable() {
        ITEMS.clear();
        UNFULFILLED.clear();
        FULFILLED.clear();
        payNext = false;
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ShadowSystemProperties.override("debug.amazon.sandboxmode", "debug");
    }

    public static void price(String sku, String currency, double value) throws JSONException {
        ITEMS.put(sku, new JSONObject().put("itemType", "CONSUMABLE").put("title", sku).put("description", sku)
                .put("smallIconUrl", "").put("priceJson", new JSONObject().put("currency", currency).put("value", value)));
    }

    /** The next purchase is paid. */
    public static void payNext() {
        payNext = true;
    }

    /** Replies to every request the SDK has sent, and to the ones those replies lead to. */
    public static void answer() throws JSONException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(getMainLooper()).idle();
        for (Intent request; (request = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            if (!String.valueOf(request.getComponent()).contains("com.amazon.sdktestclient")) {
                continue;
            }
            String type = request.getAction();
            String inputKey = request.getExtras().keySet().iterator().next();
            JSONObject input = new JSONObject(request.getStringExtra(inputKey));
            JSONObject output = new JSONObject().put("requestId", input.getString("requestId")).put("status", "SUCCESSFUL")
                    .put("userId", "tester").put("marketplace", "US");
            String outputKey;
            if (type.endsWith(".appUserId")) {
                outputKey = "userOutput";
            } else if (type.endsWith(".itemData")) {
                outputKey = "itemDataOutput";
                JSONObject items = new JSONObject();
                JSONArray unavailable = new JSONArray();
                JSONArray skus = input.getJSONArray("skus");
                for (int i = 0; i < skus.length(); i++) {
                    if (ITEMS.containsKey(skus.getString(i))) {
                        items.put(skus.getString(i), ITEMS.get(skus.getString(i)));
                    } else {
                        unavailable.put(skus.getString(i));
                    }
                }
                output.put("items", items).put("unavailableSkus", unavailable);
            } else if (type.endsWith(".purchase")) {
                outputKey = "purchaseOutput";
                String sku = input.getString("sku");
                output.put("purchaseStatus", !ITEMS.containsKey(sku) ? "INVALID_SKU" : payNext ? "SUCCESSFUL" : "FAILED");
                if (ITEMS.containsKey(sku) && payNext) {
                    JSONObject receipt = new JSONObject().put("receiptId", UUID.randomUUID().toString()).put("sku", sku)
                            .put("itemType", "CONSUMABLE")
                            .put("purchaseDate", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(new Date()));
                    UNFULFILLED.put(receipt.getString("receiptId"), receipt);
                    output.put("receipt", receipt);
                }
                payNext = false;
            } else if (type.endsWith(".purchaseUpdates")) {
                outputKey = "purchaseUpdatesOutput";
                output.put("receipts", new JSONArray(UNFULFILLED.values())).put("isMore", false);
            } else {
                if (UNFULFILLED.remove(input.getString("receiptId")) != null) {
                    FULFILLED.add(input.getString("receiptId"));
                }
                continue;
            }
            app.sendBroadcast(new Intent("com.amazon.inapp.purchasing.NOTIFY").putExtra("responseType", type)
                    .putExtra(inputKey, input.toString()).putExtra(outputKey, output.toString()));
        }
    }
}
