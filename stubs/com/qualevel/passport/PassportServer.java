package com.qualevel.passport;

import android.util.Log;

import com.qualevel.gamesdk.crop.SDKConfig;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's sign-in server (passport), which is not rebuilt here. The SDK calls
 * it in process; it keeps its accounts in memory for as long as the process lives. An account is
 * the map of its fields (userId, channelId, dev, GPName, FBName, serverCode); every login identity
 * ("guest", "google" or "facebook" and a name) belongs to one account. A refusal is a map with "msg".
 */
public class PassportServer {
    private static final Map<String, Map<String, String>> sAccounts = new HashMap<>();
    private static final Map<String, String> sOwners = new HashMap<>();

    /** Logs in with a login identity, opening a new account for an identity it doesn't know yet. */
    public static synchronized Map<String, String> login(String provider, String name, String dev, String gameCode) {
        String userId = sOwners.get(provider + ":" + name);
        if (userId == null) {
            userId = String.valueOf(10001 + sAccounts.size());
            Map<String, String> account = new HashMap<>();
            account.put("userId", userId);
            account.put("channelId", provider);
            sAccounts.put(userId, account);
            tie(account, provider, name);
        }
        Map<String, String> account = sAccounts.get(userId);
        account.put("dev", dev);
        account.put("gameCode", gameCode);
        return answer(account);
    }

    public static synchronized Map<String, String> bind(String userId, String provider, String name) {
        Map<String, String> account = sAccounts.get(userId);
        if (account.containsKey(field(provider))) {
            return refusal(provider + " is already bound to this account");
        }
        if (sOwners.containsKey(provider + ":" + name)) {
            return refusal(name + " belongs to another account");
        }
        tie(account, provider, name);
        return answer(account);
    }

    public static synchronized Map<String, String> unbind(String userId, String provider) {
        Map<String, String> account = sAccounts.get(userId);
        String name = account.remove(field(provider));
        if (name == null) {
            return refusal(provider + " is not bound to this account");
        }
        sOwners.remove(provider + ":" + name);
        return answer(account);
    }

    public static synchronized void reportServerCode(String userId, String serverCode) {
        sAccounts.get(userId).put("serverCode", serverCode);
        Log.i("PassportServer", "userId " + userId + " serverCode " + serverCode);
    }

    private static void tie(Map<String, String> account, String provider, String name) {
        sOwners.put(provider + ":" + name, account.get("userId"));
        account.put(field(provider), name);
    }

    /** The account field that holds the name of a provider's login identity. */
    private static String field(String provider) {
        return "google".equals(provider) ? "GPName" : "facebook".equals(provider) ? "FBName" : "dev";
    }

    private static Map<String, String> answer(Map<String, String> account) {
        Map<String, String> map = new HashMap<>(account);
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        map.put("timeStamp", timeStamp);
        map.put("sign", md5(account.get("userId") + timeStamp + SDKConfig.PASSPORTKEY));
        map.put("isGPbind", account.containsKey("GPName") ? "1" : "0");
        map.put("isFBbind", account.containsKey("FBName") ? "1" : "0");
        return map;
    }

    private static Map<String, String> refusal(String msg) {
        Map<String, String> map = new HashMap<>();
        map.put("msg", msg);
        return map;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
