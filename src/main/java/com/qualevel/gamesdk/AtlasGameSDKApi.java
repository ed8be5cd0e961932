/*
 * Keeps the logged-in player in memory and the last login identity in SharedPreferences, and
 * answers each public call through one SDKCallback or ShowViewCallback. Guest and automatic logins
 * call PassportServer at once. Google and Facebook logins and binds first open Android's account
 * chooser. They store the provider, the bind flag and the callback in the chooser fields and
 * finish in onActivityResult, so a second chooser request made before the answer replaces the
 * first. Binds and unbinds pass the server's map to accountChanged. The host activity has to
 * forward onCreate before any purchase, and also onDestroy and onActivityResult, which passes
 * Checkout's results on.
 */
package com.qualevel.gamesdk;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.webkit.WebView;

import com.qualevel.gamesdk.callback.SDKCallback;
import com.qualevel.gamesdk.callback.ShowViewCallback;
import com.qualevel.gamesdk.crop.SDKConfig;
import com.qualevel.gamesdk.framework.AtlasApplicationImpl;
import com.qualevel.passport.PassportServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.json.JSONObject;
import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

/**
 * The game SDK: sign-in and account binding through the platform's sign-in server, the SDK's
 * screens, reports, and in-app purchases through Checkout. Every answer goes to an SDKCallback:
 * code 1 is success, 0 a failure whose map carries "msg".
 */
public class AtlasGameSDKApi {
    public enum PLATFORM { SQGames }

    /**
     * Marks the chooser's result so onActivityResult can tell it apart from the results of
     * Checkout's purchase flow; it must not clash with a request code Checkout uses.
     */
    private static final int REQUEST_CHOOSE_ACCOUNT = 3701;
    /**
     * Indexed by the position of the item picked in the login dialog, so its order has to match
     * the items Guest, Google, Facebook.
     */
    private static final String[] PROVIDERS = {"guest", "google", "facebook"};
    private final PLATFORM mPlatform;
    private ActivityCheckout mCheckout;
    /** The logged-in player as the sign-in server last answered, or null. */
    private Map<String, String> mUser;
    /**
     * Provider of the current login, which unbind compares against to decide whether unbinding
     * also logs the player out; logout resets it to null.
     */
    private String mLoginProvider;
    /** What the account chooser was opened for. */
    private String mChooserProvider;
    /**
     * True when the pending chooser answer binds an account to mUser, false when it logs in.
     */
    private boolean mChooserBind;
    private SDKCallback mChooserCallback;

    public AtlasGameSDKApi(PLATFORM platform) {
        mPlatform = platform;
    }

    /**
     * Answers success at once with the game identity from SDKConfig and the device id; it sets
     * nothing up, so onCreate is still needed before a purchase.
     */
    public void sqSDKInit(Activity activity, SDKCallback callback) {
        Map<String, String> map = new HashMap<>();
        map.put("bundle", activity.getPackageName());
        map.put("gid", SDKConfig.GAMECODE);
        map.put("pid", SDKConfig.PRODUCTID);
        map.put("ptCode", SDKConfig.PTCODE);
        map.put("device", device(activity));
        callback.onResult(1, map);
    }

    public void onCreate(Activity activity) {
        // Shares the Billing that AtlasApplicationImpl made at process start; get() is null unless
        // that class ran as the application, and then this line throws.
        mCheckout = Checkout.forActivity(activity, AtlasApplicationImpl.get().getBilling());
        // Has to run before startPurchaseFlow in sqSDKInAppPurchase, and is paired with stop in
        // onDestroy.
        mCheckout.start();
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onDestroy(Activity activity) {
        // Ends the Checkout started in onCreate; calling this without onCreate having run throws,
        // because mCheckout is still null.
        mCheckout.stop();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every other request code belongs to Checkout, which needs the result to finish a
        // purchase flow it started.
        if (requestCode != REQUEST_CHOOSE_ACCOUNT) {
            mCheckout.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A cancelled chooser gives null here, as does a result without an account name, and both
        // answer a failure.
        String name = resultCode == Activity.RESULT_OK ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
        if (name == null) {
            fail(mChooserCallback, "no account chosen");
        } else if (mChooserBind) {
            // Binds the chosen account to the logged-in player's userId; the flag is false because
            // binding never logs the player out.
            accountChanged(activity, PassportServer.bind(mUser.get("userId"), mChooserProvider, name), false, mChooserCallback);
        } else {
            login(activity, mChooserProvider, name, mChooserCallback);
        }
    }

    public void sqSDKGuestLogin(Activity activity, SDKCallback callback) {
        // The guest's account name is the device's Android id.
        login(activity, "guest", device(activity), callback);
    }

    public void sqSDKGoogleLoginV3(Activity activity, SDKCallback callback) {
        // The answer comes later through onActivityResult, not from this call.
        chooseAccount(activity, "google", false, callback);
    }

    public void sqSDKFacebookLoginV3(Activity activity, SDKCallback callback) {
        chooseAccount(activity, "facebook", false, callback);
    }

    /** Logs in again with the login identity saved by the last login. */
    public void sqSDKAutoLogin(Activity activity, SDKCallback callback) {
        // Reads the provider and name saved by login; logout clears both, so auto login fails
        // after a logout until the next login.
        SharedPreferences prefs = prefs(activity);
        String provider = prefs.getString("provider", null);
        if (provider == null) {
            fail(callback, "no saved login");
        } else {
            // For Google or Facebook this reuses the saved account name and does not open the
            // chooser again.
            login(activity, provider, prefs.getString("name", null), callback);
        }
    }

    /** The SDK's login screen: the pick runs that login, cancelling it answers a failure. */
    public void sqSDKPresentLoginView(final Activity activity, final SDKCallback callback) {
        new AlertDialog.Builder(activity).setTitle("Login")
                .setItems(new String[]{"Guest", "Google", "Facebook"}, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            sqSDKGuestLogin(activity, callback);
                        } else {
                            // Items 1 and 2 map through PROVIDERS to google and facebook.
                            chooseAccount(activity, PROVIDERS[which], false, callback);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Runs on back or outside touch only; picking an item dismisses the dialog
                        // without cancelling it, so a pick never answers this failure.
                        fail(callback, "login cancelled");
                    }
                })
                .show();
    }

    public boolean sqSDKhasLogin() {
        // Changes only on login, logout or a successful bind or unbind; a failed bind or a
        // cancelled chooser leaves it as it was.
        return mUser != null;
    }

    public void sqSDKLogout(Activity activity, SDKCallback callback) {
        logout(activity);
        // Always answers success with an empty map, even when nobody was logged in.
        callback.onResult(1, new HashMap<String, String>());
    }

    public void sqSDKGoogleBind(Activity activity, SDKCallback callback) {
        bind(activity, "google", callback);
    }

    public void sqSDKFacebookBind(Activity activity, SDKCallback callback) {
        bind(activity, "facebook", callback);
    }

    public void sqSDKGoogleUnbind(Activity activity, SDKCallback callback) {
        unbind(activity, "google", callback);
    }

    public void sqSDKFacebookUnbind(Activity activity, SDKCallback callback) {
        unbind(activity, "facebook", callback);
    }

    public void sqSDKPresentUserCenterView(Activity activity, ShowViewCallback callback) {
        String text = mUser == null ? "Nobody is logged in." : "userId: " + mUser.get("userId")
                + "\nGoogle: " + bound(mUser.get("GPName")) + "\nFacebook: " + bound(mUser.get("FBName"));
        show(new AlertDialog.Builder(activity).setTitle("User centre").setMessage(text), callback);
    }

    /** Customer service: the platform's help page. */
    public void sqSDKPresentFAQView(Activity activity, ShowViewCallback callback) {
        showPage(activity, "service", callback);
    }

    public void sqSDKPresentGameFAQView(Activity activity, ShowViewCallback callback) {
        showPage(activity, "faq", callback);
    }

    /**
     * Drops the report silently while nobody is logged in.
     */
    public void sqSDKReportServerCode(Activity activity, String serverCode) {
        if (mUser != null) {
            PassportServer.reportServerCode(mUser.get("userId"), serverCode);
        }
    }

    /** Buys goodId through Checkout; the order goes along as the developer payload. */
    public void sqSDKInAppPurchase(Activity activity, String roleId, String roleName, String level, String serverName,
                                   String goodId, String orderNo, String ownerData, final SDKCallback callback) {
        // Serialized below as the JSON developer payload, for example
        // {"orderNo":"o1","roleId":"r1",...}; the key order follows HashMap iteration.
        Map<String, String> order = new HashMap<>();
        order.put("orderNo", orderNo);
        order.put("roleId", roleId);
        order.put("roleName", roleName);
        order.put("level", level);
        order.put("serverName", serverName);
        order.put("ownerData", ownerData);
        // Needs onCreate to have started mCheckout; Checkout answers later on the listener, never
        // from this call.
        mCheckout.startPurchaseFlow(ProductTypes.IN_APP, goodId, new JSONObject(order).toString(), new RequestListener<Purchase>() {
            @Override public void onSuccess(@Nonnull Purchase purchase) {
                // Answers only the SKU that was bought; the order fields are not echoed back.
                callback.onResult(1, Collections.singletonMap("productId", purchase.sku));
            }

            @Override public void onError(int response, @Nonnull Exception e) {
                // The billing response code and Checkout's exception message both go into "msg".
                fail(callback, "purchase failed with billing response " + response + ": " + e.getMessage());
            }
        });
    }

    /**
     * PassportServer runs on the caller's thread; the server's map becomes mUser and is also the
     * map the callback receives.
     */
    private void login(Context context, String provider, String name, SDKCallback callback) {
        mUser = PassportServer.login(provider, name, device(context), SDKConfig.GAMECODE);
        mLoginProvider = provider;
        // Saves exactly what sqSDKAutoLogin needs to repeat this login; apply writes to disk in
        // the background.
        prefs(context).edit().putString("provider", provider).putString("name", name).apply();
        callback.onResult(1, mUser);
    }

    private void logout(Context context) {
        mUser = null;
        mLoginProvider = null;
        // Clears the whole atlas_sdk file, so any other key stored there goes too.
        prefs(context).edit().clear().apply();
    }

    /** Opens Android's account chooser for the provider's account type; onActivityResult takes the answer. */
    private void chooseAccount(Activity activity, String provider, boolean bind, SDKCallback callback) {
        // These three fields carry the request to onActivityResult.
        mChooserProvider = provider;
        mChooserBind = bind;
        mChooserCallback = callback;
        // Any provider other than google gets the Facebook account type.
        String type = "google".equals(provider) ? "com.google" : "com.facebook.auth.login";
        // Limits the chooser to accounts of that one type; the other arguments leave the chooser's
        // defaults in place.
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{type}, null, null, null, null);
        activity.startActivityForResult(intent, REQUEST_CHOOSE_ACCOUNT);
    }

    private void bind(Activity activity, String provider, SDKCallback callback) {
        // Refuses at once without opening the chooser, so onActivityResult can rely on mUser when
        // a bind answer arrives.
        if (mUser == null) {
            fail(callback, "not logged in");
        } else {
            chooseAccount(activity, provider, true, callback);
        }
    }

    /** Unbinding the provider the player logged in with logs the player out. */
    private void unbind(Activity activity, String provider, SDKCallback callback) {
        if (mUser == null) {
            fail(callback, "not logged in");
        } else {
            // Logs the player out only when the unbound provider is the one they logged in with:
            // after a Google login, unbinding google answers isLogout 1 and unbinding facebook
            // answers isLogout 0.
            accountChanged(activity, PassportServer.unbind(mUser.get("userId"), provider), provider.equals(mLoginProvider), callback);
        }
    }

    private void accountChanged(Context context, Map<String, String> map, boolean logout, SDKCallback callback) {
        // The server reports a refusal by putting "msg" in its map; in that case mUser is kept and
        // the answer code is 0.
        if (!map.containsKey("msg")) {
            mUser = map;
            // The map must be mutable, and because it is now mUser, the isLogout flag stays in the
            // player's data.
            map.put("isLogout", logout ? "1" : "0");
            if (logout) {
                // Runs after mUser was set, so mUser ends up null while the callback still
                // receives the server's map.
                logout(context);
            }
        }
        callback.onResult(map.containsKey("msg") ? 0 : 1, map);
    }

    private void showPage(Activity activity, String page, ShowViewCallback callback) {
        WebView webView = new WebView(activity);
        // For page "faq" and game code sqzb this loads HELP_URL followed by
        // "faq?gameCode=sqzb&location=" and the location, so HELP_URL has to end with its own
        // separator.
        webView.loadUrl(SDKConfig.HELP_URL + page + "?gameCode=" + SDKConfig.GAMECODE + "&location=" + SDKConfig.LOCATION);
        show(new AlertDialog.Builder(activity).setView(webView), callback);
    }

    private static void show(AlertDialog.Builder builder, final ShowViewCallback callback) {
        // The listeners below are set on the created dialog, because the builder has no show
        // listener; a null listener on Close simply dismisses.
        AlertDialog dialog = builder.setNegativeButton("Close", null).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                callback.onViewShow();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) {
                // Fires however the dialog closes: the Close button, back, or cancel.
                callback.onViewDismiss();
            }
        });
        dialog.show();
    }

    private static String bound(String name) {
        return name == null ? "not bound" : name;
    }

    private static String device(Context context) {
        // Android 8 and later scope this id to the app's signing key and the device user.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static SharedPreferences prefs(Context context) {
        // All of the SDK's saved state lives in this one private file.
        return context.getSharedPreferences("atlas_sdk", Context.MODE_PRIVATE);
    }

    private static void fail(SDKCallback callback, String msg) {
        // singletonMap is immutable, so callbacks must not change a failure map.
        callback.onResult(0, Collections.singletonMap("msg", msg));
    }
}
