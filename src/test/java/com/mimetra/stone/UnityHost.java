/*
 * Runs as a Robolectric test. run reads semicolon-separated steps from the calls system property,
 * each either a public method name with its arguments or one of the words pick, close, account and
 * prices, and after each step prints the new log lines and any new dialog. The static helpers
 * launch the app, answer the account chooser, fetch prices and idle the main looper, and
 * SDK_37GameTest uses them too. Unity's messages are read back from the Robolectric log under
 * UnityPlayer.TAG.
 */
package com.mimetra.stone;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingService;
import com.qualevel.gamesdk.billing.AtlasSkuDetails;
import com.qualevel.gamesdk.callback.CallbackInstance;
import com.qualevel.gamesdk.callback.SDKCallback;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Unity's part and no more (README, "Start"). Launches SDK_37Game as the launcher activity,
 * runs the steps of -Dcalls and prints what each returns, the messages Unity receives and each dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Index of the first log entry not yet printed, so each print shows only new lines.
     */
    private int mPrintedLogs;
    /**
     * The dialog printed last, so that each dialog is printed once.
     */
    private Dialog mPrintedDialog;

    @Test
    public void run() throws Exception {
        Activity activity = launch(System.getProperty("skus"));
        print();
        for (String step : System.getProperty("calls", "").split(";")) {
            String[] words = step.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            if (words[0].equals("pick")) {
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(Integer.parseInt(words[1]));
            } else if (words[0].equals("close")) {
                // The cancel listener runs when print idles the looper below.
                ShadowDialog.getLatestDialog().cancel();
            } else if (words[0].equals("account")) {
                // "account" with no name cancels the chooser.
                answerChooser(activity, words.length > 1 ? words[1] : null);
            } else if (words[0].equals("prices")) {
                System.out.println("SKU details: " + Arrays.toString(prices(activity, Arrays.asList(words).subList(1, words.length))));
            } else {
                final int before = messages().size();
                call(words);
                // Purchases answer from Checkout's thread, so the step waits until at least one
                // new message has arrived.
                if (words[0].equals("InAppPurchase")) {
                    waitFor(() -> messages().size() > before);
                }
            }
            print();
        }
    }

    /** Gives the device an Android id and, with a catalogue, the billing stand-in; then launches the app. */
    static Activity launch(String skus) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed Android id makes the device fields in messages predictable.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        if (skus != null) {
            Map<String, String> catalogue = new HashMap<>();
            for (String item : skus.split(",")) {
                // "gem_100=$0.99, gem_500=$4.99" gives gem_100 → $0.99 and gem_500 → $4.99; an
                // item without "=" throws.
                catalogue.put(item.split("=")[0].trim(), item.split("=")[1].trim());
            }
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            // Any bindService for this action and package now gets a billing service that serves
            // the catalogue.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingService(catalogue));
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // Launches whichever activity the manifest names as launcher; setup runs it up to resumed.
        return Robolectric.buildActivity(type, launcher).setup().get();
    }

    /** The player's answer to the account chooser: the named account, or cancel for null. */
    static void answerChooser(Activity activity, String name) {
        // Takes, and removes, the chooser intent, so the chooser must have been opened first.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name);
        // RESULT_CANCELED for a null name matches the check in AtlasGameSDKApi.onActivityResult.
        shadowOf(activity).receiveResult(chooser, name == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /** Asks for SKU prices as a game does; answers the code and the map. */
    static Object[] prices(Activity activity, List<String> ids) {
        final Object[] answer = new Object[2];
        // Registered before the query because the answer arrives through CallbackInstance; it
        // replaces any earlier callback.
        CallbackInstance.getInstance().setGetSkuDetatilCallback(new SDKCallback() {
            @Override public void onResult(int code, Map<String, String> map) {
                answer[0] = code;
                answer[1] = map;
            }
        });
        new AtlasSkuDetails(activity).getSkuDetails(ids);
        waitFor(() -> answer[0] != null);
        return answer;
    }

    /** Checkout answers from its own thread: idles the main looper until it has, 10 s at most. */
    static void waitFor(BooleanSupplier condition) {
        // Each turn advances the main looper by 10 ms of virtual time, which runs tasks posted
        // from other threads, until the condition holds or 10 s of wall time have passed.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer within 10 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
    }

    static List<String> messages() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(log -> log.msg).toList();
    }

    /** The last message Unity received, as JSON. */
    static JSONObject last() throws Exception {
        List<String> messages = messages();
        String message = messages.get(messages.size() - 1);
        // Drops everything before the first '{'; with no messages at all, get throws.
        return new JSONObject(message.substring(message.indexOf('{')));
    }

    /** Calls the public method of SDK_37Game.Instance so named, as Unity's AndroidJavaObject.Call does. */
    private static void call(String[] words) throws Exception {
        for (Method method : SDK_37Game.class.getMethods()) {
            // Only the name and parameter count select the method, so of two overloads with the
            // same count the first in getMethods order is taken.
            if (method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1) {
                Object[] arguments = Arrays.copyOfRange(words, 1, words.length, Object[].class);
                for (int i = 0; i < arguments.length; i++) {
                    // Every argument is passed as a String except the int ones, so only methods
                    // with String and int parameters can be called.
                    if (method.getParameterTypes()[i] == int.class) {
                        arguments[i] = Integer.valueOf(words[i + 1]);
                    }
                }
                // Invokes on the static SDK_37Game.Instance, as Unity does, not on the activity
                // returned by launch.
                Object result = method.invoke(SDK_37Game.Instance, arguments);
                if (method.getReturnType() != void.class) {
                    System.out.println(words[0] + " returned " + result);
                }
                return;
            }
        }
        throw new NoSuchMethodException(words[0]);
    }

    private void print() {
        // Idling first lets posted listeners log before the printing starts.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; mPrintedLogs < logs.size(); mPrintedLogs++) {
            if (Arrays.asList(SDK_37Game.TAG, UnityPlayer.TAG, "PassportServer").contains(logs.get(mPrintedLogs).tag)) {
                System.out.println(logs.get(mPrintedLogs).tag + ": " + logs.get(mPrintedLogs).msg);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Prints a dialog only when it is new and still showing.
        if (dialog != null && dialog != mPrintedDialog && dialog.isShowing()) {
            mPrintedDialog = dialog;
            ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
            // Only list dialogs show items; the others print an empty string here.
            Object items = ((AlertDialog) dialog).getListView() == null ? "" : Arrays.toString(shown.getItems());
            Object page = shown.getView() instanceof WebView ? shadowOf((WebView) shown.getView()).getLastLoadedUrl() : "";
            System.out.println("dialog: " + shown.getTitle() + " " + shown.getMessage() + " " + items + page);
        }
    }
}
