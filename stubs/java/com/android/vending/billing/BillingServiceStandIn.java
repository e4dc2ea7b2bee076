// Stand-in for the Play Store's billing service (what "com.android.vending.billing.
// InAppBillingService.BIND" binds to on a device). It sells the app's two subscription plans and
// answers unpaid: nothing is purchased, and its buy screen (BuyScreenStandIn) always returns the
// user without a purchase. Only a test's own call, addPurchase, makes it report one; the API
// stand-in asks madePurchase whether a sale's billing token is one of those.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingServiceStandIn extends Service {

    public static final String STORE_PACKAGE = "com.android.vending";
    private static final int OK = 0;
    private static final int ITEM_UNAVAILABLE = 4;

    /** The store's catalogue: SKU -> [price, title, description, ISO period]. */
    private final Map<String, String[]> plans = new LinkedHashMap<>();
    private final List<String> purchases = new ArrayList<>();
    /** The tokens of the purchases addPurchase made. */
    private static final Set<String> purchaseTokens = Collections.synchronizedSet(new HashSet<>());
    private Context context;

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus != null) {
                for (String sku : skus) {
                    String[] plan = plans.get(sku);
                    // Other types give no details here; the Play Store lists in-app products for
                    // type inapp.
                    if (plan == null || !"subs".equals(type)) continue;
                    details.add(json("productId", sku, "type", type, "price", plan[0], "price_currency_code", "USD",
                            "title", plan[1] + " (" + packageName + ")", "description", plan[2], "subscriptionPeriod", plan[3]));
                }
            }
            Bundle answer = response(OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            if (!plans.containsKey(sku)) return response(ITEM_UNAVAILABLE);
            Intent screen = new Intent().setComponent(new ComponentName(STORE_PACKAGE, BuyScreenStandIn.class.getName()))
                    .putExtra("sku", sku);
            Bundle answer = response(OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = response(OK);
            // Only the data list, for any type; the Play Store also returns
            // INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST.
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases));
            return answer;
        }
    };

    /** The store on this device, selling the app's monthly and yearly plans. */
    public BillingServiceStandIn(Context context, String monthlySku, String yearlySku) {
        this.context = context;
        plans.put(monthlySku, new String[]{"$4.99", "Monthly", "Every month", "P1M"});
        plans.put(yearlySku, new String[]{"$49.99", "Yearly", "Every year", "P1Y"});
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** For tests only: the store reports this purchase of the app's from now on. */
    public synchronized void addPurchase(String packageName, String sku, String token) {
        purchaseTokens.add(token);
        purchases.add(json("packageName", packageName, "productId", sku, "purchaseToken", token,
                "purchaseTime", String.valueOf(System.currentTimeMillis()), "purchaseState", "0", "autoRenewing", "true"));
    }

    /** True only for the token of a purchase addPurchase made. */
    public static boolean madePurchase(String token) {
        return purchaseTokens.contains(token);
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private static String json(String... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                String v = pairs[i + 1];
                o.put(pairs[i], "true".equals(v) ? Boolean.TRUE : v.matches("\\d+") ? (Object) Long.valueOf(v) : v);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }
}
