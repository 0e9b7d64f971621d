package host;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Market stand-in: the market app's in-app billing service (version 1) for a user who has bought
 * nothing. Billing is supported; restore, purchase information and confirm requests get a request
 * id, then the market's broadcasts follow (RESPONSE_CODE, and PURCHASE_STATE_CHANGED with signed
 * data that lists no order and carries no signature); a purchase request gets a request id and a
 * purchase page. It never reports a purchase.
 */
public class MarketStandIn extends Service {
	public static final String ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";
	private static final int RESULT_OK = 0, RESULT_DEVELOPER_ERROR = 5;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long lastRequestId;

	private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub() {
		@Override
		public Bundle sendBillingRequest(Bundle request) {
			return answer(request);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The orders the market has for these notifications: none.
	 */
	protected JSONArray orders(String[] notifyIds) throws JSONException {
		return new JSONArray();
	}

	protected Bundle answer(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		String pkg = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		if ("CHECK_BILLING_SUPPORTED".equals(method))
			return response;
		long requestId = ++lastRequestId;
		response.putLong("REQUEST_ID", requestId);
		if ("REQUEST_PURCHASE".equals(method)) {
			Intent page = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://purchase?id=" + pkg + "&item=" + request.getString("ITEM_ID")));
			response.putParcelable("PURCHASE_INTENT",
					PendingIntent.getActivity(this, (int) requestId, page, PendingIntent.FLAG_IMMUTABLE));
		} else if ("RESTORE_TRANSACTIONS".equals(method) || "GET_PURCHASE_INFORMATION".equals(method)) {
			broadcastResponse(pkg, requestId);
			broadcastPurchaseState(pkg, request.getLong("NONCE"), request.getStringArray("NOTIFY_IDS"));
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			broadcastResponse(pkg, requestId);
		} else {
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			response.remove("REQUEST_ID");
		}
		return response;
	}

	private void broadcastResponse(String pkg, long requestId) {
		Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(pkg);
		intent.putExtra("request_id", requestId);
		intent.putExtra("response_code", RESULT_OK);
		broadcast(intent);
	}

	private void broadcastPurchaseState(String pkg, long nonce, String[] notifyIds) {
		Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(pkg);
		try {
			intent.putExtra("inapp_signed_data",
					new JSONObject().put("nonce", nonce).put("orders", orders(notifyIds)).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		intent.putExtra("inapp_signature", "");
		broadcast(intent);
	}

	/**
	 * The market answers after its call returns, as the device's market does.
	 */
	private void broadcast(final Intent intent) {
		handler.post(new Runnable() {
			public void run() {
				sendBroadcast(intent);
			}
		});
	}
}
