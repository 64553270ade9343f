/*
 * Stand-in for Google Play Billing's Purchase (com.android.billingclient:billing 8.x, not served on
 * Maven Central): only the members the app calls.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Made from Play's purchase JSON: productIds, purchaseState (1 purchased, 2 pending), purchaseToken, suspended. */
public class Purchase {
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) products.add(ids.optString(i));
        return products;
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", 0);
    }

    public String getPurchaseToken() {
        return json.optString("token", json.optString("purchaseToken"));
    }

    public boolean isSuspended() {
        return json.optBoolean("suspended");
    }
}
