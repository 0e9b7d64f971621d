package com.jaldavel.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Checks the market's signed purchase data against the app's public key, and the nonce in it
 * against the nonces this process sent.
 */
public class Security {
    private static final String TAG = "Security";

    /**
     * The app's base64 public key from the market's developer console. The project has none, so
     * no signed data verifies and nothing counts as bought.
     */
    private static final String BASE64_PUBLIC_KEY = "";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HashSet<Long> knownNonces = new HashSet<Long>();

    /**
     * A purchase from signed data that passed verification.
     */
    public static class VerifiedPurchase {
        public Consts.PurchaseState purchaseState;
        public String notificationId;
    }

    public static long generateNonce() {
        long nonce = RANDOM.nextLong();
        synchronized (knownNonces) {
            knownNonces.add(nonce);
        }
        return nonce;
    }

    /**
     * Returns the purchases in signedData, or null when the signature does not verify against
     * the public key, the nonce was never sent, or the data does not parse.
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
        if (signedData == null || !verify(signedData, signature)) {
            Log.w(TAG, "signed data not verified");
            return null;
        }
        ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
        try {
            JSONObject json = new JSONObject(signedData);
            long nonce = json.optLong("nonce");
            synchronized (knownNonces) {
                if (!knownNonces.remove(nonce)) {
                    Log.w(TAG, "nonce not found: " + nonce);
                    return null;
                }
            }
            JSONArray orders = json.optJSONArray("orders");
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                VerifiedPurchase vp = new VerifiedPurchase();
                vp.purchaseState = Consts.PurchaseState.valueOf(order.getInt("purchaseState"));
                vp.notificationId = order.has("notificationId") ? order.getString("notificationId") : null;
                purchases.add(vp);
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad signed data: " + e);
            return null;
        }
        return purchases;
    }

    private static boolean verify(String signedData, String signature) {
        if (TextUtils.isEmpty(BASE64_PUBLIC_KEY) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "signature check failed: " + e);
            return false;
        }
    }
}
