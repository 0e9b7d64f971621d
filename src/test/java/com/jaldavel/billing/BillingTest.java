/*
 * Drives billing through a launched host whose market records each BILLING_REQUEST it answers. The
 * tests check the requests and stored iab_status after resume, that a tap on the ad-free corner
 * starts one view intent, that a purchase without a valid signature changes nothing, and how
 * undefined response and purchase-state ordinals map.
 */
package com.jaldavel.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import host.Host;
import host.MarketStandIn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Billing with the market stand-in: the status found on resume, the ad-free corner, and the
 * purchase check, which no unsigned purchase passes.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Static so both market classes and the tests share it; tests that read it clear it before
	 * launching.
	 */
	static List<String> requests = new ArrayList<String>();

	/** The unpaid market, noting what it is asked. */
	public static class RecordingMarket extends MarketStandIn {
		@Override
		protected Bundle answer(Bundle request) {
			requests.add(request.getString("BILLING_REQUEST"));
			return super.answer(request);
		}
	}

	/** A market that says the ad-free item was bought, with no signature it could give. */
	public static class PaidMarket extends RecordingMarket {
		@Override
		protected JSONArray orders(String[] notifyIds) throws JSONException {
			// purchaseState 0 maps to PURCHASED, and notification id n1 matches the IN_APP_NOTIFY
			// broadcast sent in the test.
			return new JSONArray().put(new JSONObject().put("notificationId", "n1").put("productId", "adfree")
					.put("purchaseState", 0).put("purchaseTime", 1L));
		}
	}

	private int status(Host host) {
		// -1 means the key was never written.
		return PreferenceManager.getDefaultSharedPreferences(host.app).getInt("iab_status", -1);
	}

	@Test
	public void onResumeBillingIsFoundSupportedAndTheRestoreEndsNotPurchased() {
		requests.clear();
		Host host = Host.launch(RecordingMarket.class);
		host.frames(2);
		assertFalse(shadowOf(host.app).getBoundServiceConnections().isEmpty());
		// The market is asked first whether billing is supported, then to restore transactions,
		// and nothing else.
		assertEquals(List.of("CHECK_BILLING_SUPPORTED", "RESTORE_TRANSACTIONS"), requests);
		assertEquals(BillingService.STATUS_NOT_PURCHASED, status(host));
		assertTrue(BillingService.showAds);
		assertTrue(BillingService.showAdFreeBanner);
	}

	@Test
	public void aTapOnTheAdFreeCornerOpensThePurchasePageOnce() {
		Host host = Host.launch();
		host.frames(2);
		// away and back, as to another screen
		host.controller.pause().stop();
		host.resumeActivity();
		host.frames(2);
		// the corner's centre: 2 in from the left and top of the 20-unit-wide screen
		float top = 10 / com.jaldavel.gl.GLActivity.SCREEN_ASPECT;
		// The overlay is 20 units wide, x from -10 to 10, and 2*top high with y = top at the top
		// edge, so a point 2 units in from the left lies at 2/20 of the width and 2 units down at
		// 2/(2*top) of the height.
		host.tap(2 / 20f * Host.WIDTH, 2 / (2 * top) * Host.HEIGHT);
		host.pump();
		Intent page = shadowOf(host.app).getNextStartedActivity();
		assertNotNull(page);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().endsWith("&item=adfree"));
		// A second null shows the tap started exactly one activity.
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}

	@Test
	public void anUnsignedPurchaseLeavesTheStatusNotPurchased() {
		requests.clear();
		Host host = Host.launch(PaidMarket.class);
		host.frames(2);
		assertEquals(BillingService.STATUS_NOT_PURCHASED, status(host));
		// The broadcast goes through BillingReceiver to BillingService, which asks for the
		// purchase information; the data carries no valid signature, so verifyPurchase returns
		// null and no notification is confirmed.
		host.app.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n1"));
		host.pump();
		assertTrue(requests.contains("GET_PURCHASE_INFORMATION"));
		assertFalse(requests.contains("CONFIRM_NOTIFICATIONS"));
		assertEquals(BillingService.STATUS_NOT_PURCHASED, status(host));
		assertTrue(BillingService.showAds);

		// Each returns null before any order is read: a null signature fails verification
		// outright, and so does a signature string that does not verify against the key.
		assertNull(Security.verifyPurchase("{\"nonce\":1,\"orders\":[]}", null));
		assertNull(Security.verifyPurchase("{\"nonce\":1,\"orders\":[]}", "c2lnbmF0dXJl"));
	}

	@Test
	public void codesTheMarketDoesNotDefineCountAsErrorsOrNothingBought() {
		assertEquals(Consts.ResponseCode.RESULT_OK, Consts.ResponseCode.valueOf(0));
		// 7 is one past RESULT_ERROR's ordinal 6 and -1 is below 0, so both fall back to
		// RESULT_ERROR; PurchaseState 3, past REFUNDED's 2, falls back to CANCELED.
		assertEquals(Consts.ResponseCode.RESULT_ERROR, Consts.ResponseCode.valueOf(7));
		assertEquals(Consts.ResponseCode.RESULT_ERROR, Consts.ResponseCode.valueOf(-1));
		assertEquals(Consts.PurchaseState.REFUNDED, Consts.PurchaseState.valueOf(2));
		assertEquals(Consts.PurchaseState.CANCELED, Consts.PurchaseState.valueOf(3));
	}
}
