package com.qualevel.gamesdk.callback;

/** Holds the callbacks that outlive a single call, such as the one that SKU prices go to. */
public class CallbackInstance {
    private static final CallbackInstance sInstance = new CallbackInstance();
    private SDKCallback mGetSkuDetatilCallback;

    public static CallbackInstance getInstance() {
        return sInstance;
    }

    public SDKCallback getGetSkuDetatilCallback() {
        return mGetSkuDetatilCallback;
    }

    public void setGetSkuDetatilCallback(SDKCallback callback) {
        mGetSkuDetatilCallback = callback;
    }
}
