/*
 * Stand-in for Google Play Billing's ProductDetails (com.android.billingclient:billing 8.x, not served on
 * Maven Central): only the members the app calls.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Made from Play's product JSON: productId, type and subscriptionOfferDetails[].offerIdToken. */
public final class ProductDetails {
    final String productId;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(String json) throws JSONException {
        JSONObject product = new JSONObject(json);
        productId = product.getString("productId");
        JSONArray list = product.optJSONArray("subscriptionOfferDetails");
        offers = list == null ? null : new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            offers.add(new SubscriptionOfferDetails(list.getJSONObject(i).getString("offerIdToken")));
        }
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
