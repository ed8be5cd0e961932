/*
 * Drives the game activity the way the Unity side would, by calling its public methods. Each test
 * then reads back the JSON messages the activity sent, which UnityHost takes from the log under
 * UnityPlayer.TAG. Each test launches the activity once through start, with an optional SKU
 * catalogue for the billing service. It answers the account chooser through fields and waits for
 * Checkout's asynchronous answers with UnityHost.waitFor.
 */
package com.mimetra.stone;

import static com.mimetra.stone.UnityHost.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.qualevel.gamesdk.framework.AtlasApplicationImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The jobs, as Unity calls them on SDK_37Game.Instance, read back from what Unity receives. */
@RunWith(RobolectricTestRunner.class)
public class SDK_37GameTest {
    private SDK_37Game game;

    /**
     * With skus null no billing service is bound, so price queries answer 0 and an empty map.
     */
    private SDK_37Game start(String skus) throws Exception {
        return game = (SDK_37Game) UnityHost.launch(skus);
    }

    /** The named fields of the last message Unity received, after the account chooser's answer if one is given. */
    private String fields(String account, String... keys) throws Exception {
        if (account != null) {
            UnityHost.answerChooser(game, account.isEmpty() ? null : account);
        }
        List<Object> values = new ArrayList<>();
        for (String key : keys) {
            // opt gives null for a missing key, which prints as "null" in the list.
            values.add(last().opt(key));
        }
        // For example "[1, guest, a1b2c3d4e5f60789, sqzb]".
        return values.toString();
    }

    private static boolean failed() throws Exception {
        // A failure is any res other than 1 that also carries a msg.
        return last().getInt("res") != 1 && last().has("msg");
    }

    @Test
    public void launchMakesTheApplicationWithBillingAndInitAnswers() throws Exception {
        start(null);
        assertSame(RuntimeEnvironment.getApplication(), AtlasApplicationImpl.get());
        assertTrue(AtlasApplicationImpl.get().getBilling() != null);
        // The second line logged under the game's tag ends with the package name and the Android
        // id that UnityHost.launch set, with configuration values in between.
        assertTrue(ShadowLog.getLogsForTag(SDK_37Game.TAG).get(1).msg.endsWith("com.mimetra.stone  :sqzb  :15 :37games :a1b2c3d4e5f60789"));
    }

    @Test
    public void guestLoginThenLogout() throws Exception {
        start(null).guestLogin();
        // dev is the Android id that UnityHost.launch gave the device.
        assertEquals("[1, guest, a1b2c3d4e5f60789, sqzb]", fields(null, "res", "loginMethod", "dev", "gameCode"));
        assertTrue(last().getString("sign").matches("[0-9a-f]{32}") && last().has("userId") && last().has("timeStamp"));
        game.judgeHasLogin();
        assertEquals("[1]", fields(null, "hasLogin"));
        game.Logout();
        assertEquals("[logoutRes, 1]", fields(null, "code", "res"));
        game.judgeHasLogin();
        assertEquals("[0]", fields(null, "hasLogin"));
    }

    @Test
    public void autoLoginNeedsASavedLogin() throws Exception {
        start(null).AutoLogin();
        assertTrue(failed());
        game.guestLogin();
        String userId = last().getString("userId");
        game.AutoLogin();
        // Auto login reports its own loginMethod but the same userId as the saved guest login.
        assertEquals("[1, sdk_auto_login, " + userId + "]", fields(null, "res", "loginMethod", "userId"));
    }

    @Test
    public void googleAndFacebookLoginThroughTheAccountChooser() throws Exception {
        start(null).googleLogin();
        String google = fields("a@example.com", "res", "GPName", "isGPBind", "userId");
        assertTrue(google.startsWith("[1, a@example.com, 1, "));
        game.googleLogin();
        // Logging in again with the same Google account gives the same fields, userId included.
        assertEquals(google, fields("a@example.com", "res", "GPName", "isGPBind", "userId"));
        game.facebookLogin();
        String facebook = fields("a@example.com", "res", "FBName", "isFBBind", "userId");
        // The same address on Facebook gives a different player.
        assertTrue(facebook.startsWith("[1, a@example.com, 1, ") && !facebook.equals(google));
        game.facebookLogin();
        // Cancels the chooser, which must answer a failure.
        fields("");
        assertTrue(failed());
    }

    @Test
    public void switchAccountLogsOutAndShowsTheLoginScreen() throws Exception {
        start(null).guestLogin();
        // The logout happens before the login screen shows, so hasLogin is already 0 while the
        // dialog is up.
        game.switchAcoountLogin();
        game.judgeHasLogin();
        assertEquals("[0]", fields(null, "hasLogin"));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("[1, sdk_login]", fields(null, "res", "loginMethod"));
        game.switchAcoountLogin();
        // The cancel listener runs through a posted message, so the looper has to idle before the
        // failure can be read.
        ShadowDialog.getLatestDialog().cancel();
        idleMainLooper();
        assertTrue(failed());
    }

    @Test
    public void bindAndUnbindWithForcedLogout() throws Exception {
        start(null).facebookLogin();
        fields("bind@example.com");
        String userId = last().getString("userId");
        game.googleBind();
        assertEquals("[bindRes, 1, google, 1, g@example.com]", fields("g@example.com", "code", "res", "bindMethod", "isGPBind", "GPName"));
        game.Logout();
        game.googleLogin();
        // The Google account bound above now logs in as the same player.
        assertEquals("[" + userId + "]", fields("g@example.com", "userId"));
        game.facebookUnBind();
        // The current login is Google, so unbinding Facebook leaves the player logged in.
        assertEquals("[unbindRes, 1, 0, 0]", fields(null, "code", "res", "isFBBind", "isLogout"));
        game.googleUnBind();
        // Google is the login provider, so unbinding it logs the player out.
        assertEquals("[1, 1]", fields(null, "res", "isLogout"));
        game.judgeHasLogin();
        assertEquals("[0]", fields(null, "hasLogin"));
    }

    @Test
    public void bindRefusals() throws Exception {
        start(null).googleBind();
        assertTrue(failed());
        game.facebookLogin();
        fields("other@example.com");
        game.googleLogin();
        fields("r1@example.com");
        game.googleBind();
        assertTrue(fields("r2@example.com", "msg").contains("already bound"));
        game.facebookBind();
        assertTrue(fields("other@example.com", "msg").contains("another account"));
        game.facebookUnBind();
        assertTrue(failed() && last().getString("msg").contains("not bound"));
    }

    /** Shows a view, closes it, and answers what it showed: the user centre's text or the page's address. */
    private String showAndClose(Runnable view, String code) throws Exception {
        view.run();
        // The show listener runs through a posted message, so the looper is idled before the show
        // message is read.
        idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String shown = fields(null, "code", "Method");
        dialog.cancel();
        idleMainLooper();
        assertEquals("[" + code + ", show][" + code + ", dismiss]", shown + fields(null, "code", "Method"));
        // getView is the view given to setView: a WebView for help pages and null for the user
        // centre, which sets a message instead.
        WebView page = (WebView) shadowOf(dialog).getView();
        return page == null ? shadowOf(dialog).getMessage().toString() : shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void userCentreShowsThePlayer() throws Exception {
        start(null).guestLogin();
        String userId = last().getString("userId");
        assertTrue(showAndClose(game::requestSDKUserProfile, "presentUserCenterRes").contains("userId: " + userId));
    }

    @Test
    public void customerServiceAndGameFaqShowTheirPages() throws Exception {
        start(null);
        String service = showAndClose(game::kefuChat, "kefuChatRes");
        String faq = showAndClose(game::faq, "faqRes");
        assertTrue(service.contains("gameCode=sqzb") && faq.contains("gameCode=sqzb") && !service.equals(faq));
    }

    @Test
    public void pricesComeFromTheBillingService() throws Exception {
        start("gem_100=$0.99, gem_500=$4.99");
        Object[] answer = UnityHost.prices(game, Arrays.asList("gem_500", "gem_x", "gem_100"));
        // gem_x is not in the catalogue and is dropped; the TreeMap sorts the keys so the string
        // is stable.
        assertEquals("1 {gem_100=$0.99, gem_500=$4.99}", answer[0] + " " + new TreeMap<>((Map<?, ?>) answer[1]));
        game.onDestroy();
        idleMainLooper();
        // After onDestroy no service connection may remain bound.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void pricesWithoutBillingAnswerZero() throws Exception {
        start(null);
        assertEquals("[0, {}]", Arrays.toString(UnityHost.prices(game, Arrays.asList("gem_100"))));
    }

    @Test
    public void purchaseIsAnsweredUnpaid() throws Exception {
        // The billing service refuses every buy request, so the purchase must come back unpaid.
        start("gem_100=$0.99").InAppPurchase("r1", "Ann", "10", "S1", "gem_100", "o1", "extra");
        // Checkout answers from its own thread, so the test waits for the first message.
        UnityHost.waitFor(() -> UnityHost.messages().size() > 0);
        assertEquals("[purchaseRes, 0]", fields(null, "code", "res"));
        assertTrue(last().getString("msg").contains("USER_CANCELED"));
    }

    @Test
    public void reportsReachTheServerAndAppsFlyer() throws Exception {
        start(null).guestLogin();
        String userId = last().getString("userId");
        game.reportServerCode("s1");
        // PassportServer logs each report it receives under its own tag.
        assertEquals("userId " + userId + " serverCode s1", ShadowLog.getLogsForTag("PassportServer").get(0).msg);
        game.reportLevel(7);
        SharedPreferences appsFlyer = game.getSharedPreferences("appsflyer-data", 0);
        // The AppsFlyer event is recorded in the background, so the test polls its preferences.
        UnityHost.waitFor(() -> appsFlyer.contains("prev_event_name"));
        assertEquals("af_level_achieved {\"af_level\":\"7\"}", appsFlyer.getString("prev_event_name", "") + " " + appsFlyer.getString("prev_event_value", ""));
    }
}
