/*
 * Builds, at process start, the objects that activities share. get() returns this instance once
 * onCreate has stored it, and AtlasGameSDKApi.onCreate takes getBilling() from it for Checkout.
 */
package com.qualevel.gamesdk.framework;

import android.app.Application;

import com.appsflyer.AppsFlyerLib;
import com.qualevel.gamesdk.crop.SDKConfig;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.Billing;

/**
 * The game's Application: it holds the one Checkout Billing of the process and starts AppsFlyer.
 */
public class AtlasApplicationImpl extends Application {
    private static AtlasApplicationImpl sInstance;
    private Billing mBilling;

    public static AtlasApplicationImpl get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mBilling = new Billing(this, new Billing.DefaultConfiguration() {
            // Checkout's default configuration uses this key to verify purchase signatures.
            @Nonnull @Override public String getPublicKey() {
                return SDKConfig.GOOGLE_API_KEY;
            }
        });
        // init has to come before startTracking.
        AppsFlyerLib.getInstance().init(SDKConfig.APPFLYER_KEY, null, this);
        AppsFlyerLib.getInstance().startTracking(this);
    }

    public Billing getBilling() {
        return mBilling;
    }
}
