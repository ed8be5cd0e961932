/*
 * Checkout reaches these methods through the service binding that UnityHost.launch sets up when it
 * is given a catalogue.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's in-app billing service, which is not rebuilt here. Billing is
 * supported, SKU details come from the catalogue it is made with (SKU id to price), nothing is
 * owned, and every buy request answers unpaid: response 1, user cancelled.
 */
public class InAppBillingService extends IInAppBillingService.Stub {
    private final Map<String, String> mCatalogue;

    public InAppBillingService(Map<String, String> catalogue) {
        mCatalogue = catalogue;
    }

    @Override public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (mCatalogue.containsKey(sku)) {
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("price", mCatalogue.get(sku))
                            .put("title", sku).toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle bundle = answer(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /**
     * Google Play answers a purchasable SKU with response 0 and a buy intent; this stub answers 1
     * with no intent for every SKU, so Checkout's purchase flow always ends in its error listener.
     */
    @Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return answer(1);
    }

    @Override public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = answer(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 8;
    }

    @Override public int stub(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return answer(1);
    }

    @Override public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return answer(1);
    }

    @Override public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return 0;
    }

    private static Bundle answer(int response) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", response);
        return bundle;
    }
}
