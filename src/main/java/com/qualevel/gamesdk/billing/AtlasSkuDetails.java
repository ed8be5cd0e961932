/*
 * Looks up the prices of in-app products through the Checkout billing library and reports them
 * through the shared callback held by CallbackInstance. The constructor creates a Checkout and an
 * Inventory only when the application object provides a billing instance. Without one,
 * getSkuDetails reports 0 with an empty map at once. Otherwise it starts Checkout and loads the
 * requested SKUs; once the inventory has loaded and Checkout is ready, it reports 1 with a map
 * from SKU id to price, or 0 if in-app products are not supported, and then stops Checkout. The
 * callback must be registered on CallbackInstance before getSkuDetails is called.
 */
package com.qualevel.gamesdk.billing;

import android.app.Activity;

import com.qualevel.gamesdk.callback.CallbackInstance;
import com.qualevel.gamesdk.callback.SDKCallback;
import com.qualevel.gamesdk.framework.AtlasApplicationImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Sku;

public class AtlasSkuDetails {
    private Activity mActivity = null;
    /**
     * Stays null when no billing instance exists; mInventory is then null too, and getSkuDetails
     * checks only mCheckout to cover both.
     */
    protected Checkout mCheckout = null;
    private Inventory mInventory;
    public AtlasSkuDetails(Activity activity){
        mActivity = activity;

        if (AtlasApplicationImpl.get().getBilling()!=null){
            mCheckout = Checkout.forActivity(activity, AtlasApplicationImpl.get().getBilling());
            mInventory = mCheckout.makeInventory();
        }
    }


    /**
     * Each call starts Checkout again, and the inventory callback stops it, so one call should
     * finish before the next begins.
     */
    public void getSkuDetails(List<String> listId){

        if (mCheckout == null){
            Map<String, String> map = new HashMap<>();
            CallbackInstance.getInstance().getGetSkuDetatilCallback().onResult(0, map);
            return;
        }

        // Checkout is started before the inventory load and stopped once the prices are handed on;
        // this listener only logs.
        mCheckout.start(new Checkout.Listener() {
            @Override public void onReady(@Nonnull BillingRequests requests, @Nonnull String product, boolean billingSupported) {

                System.out.println("-----------mCheckout------------" + product + "----------billingSupported:" + billingSupported  );
            }

            @Override public void onReady(@Nonnull BillingRequests requests) {
            }
        });

        // Only IN_APP products are requested; the ids that the store returns become the keys of
        // the result map.
        mInventory.load(Inventory.Request.create().loadSkus(ProductTypes.IN_APP,listId),new InventoryLoadedCallback());

    }

    /**
     * Waits with whenReady so that the prices are read only after Checkout has connected, even if
     * the inventory finished loading first.
     */
    private class InventoryLoadedCallback implements Inventory.Callback {
        @Override public void onLoaded(@Nonnull Inventory.Products products) {
            mCheckout.whenReady(new Checkout.EmptyListener() {
                @Override public void onReady(@Nonnull BillingRequests requests) {
                    final Inventory.Product inApp = products.get(ProductTypes.IN_APP);

                    SDKCallback callback = CallbackInstance.getInstance().getGetSkuDetatilCallback();
                    Map<String, String> map = new HashMap<>();
                    if (inApp.supported) {

                        final List<Sku> skusInApp = inApp.getSkus();
                        if (skusInApp != null && !skusInApp.isEmpty()) {
                            for (Sku sku : skusInApp) {
                                // The map is keyed by the SKU id code with the store's price
                                // string as the value; if a code appears twice, the later SKU
                                // overwrites the earlier one. An empty or null SKU list still
                                // reports 1 with an empty map.
                                map.put(sku.id.code, sku.price);
                            }
                        }

                        callback.onResult(1,map);
                    }else {
                        callback.onResult(0,map);
                    }
                    // Runs after either result so that each start in getSkuDetails is matched by a
                    // stop.
                    mCheckout.stop();
                }
            });
        }
    }
}
