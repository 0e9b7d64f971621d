package com.jaldavel.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BillingService extends Service {
	/**
	 * Static so screens can read them without binding. They default to showing ads until a status
	 * is known.
	 */
	public static boolean showAds = true;
	public static boolean showAdFreeBanner = false;
	
    
    private static final String TAG = "BillingService";
    
    /**
     * Some constants
     */
    private static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    private static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    private static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    private static final String BILLING_REQUEST_NONCE = "NONCE";
    private static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
    private static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    
    private static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    private static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
    private static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
    
    private static final String ACTION_IN_APP_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    private static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    private static final String INAPP_REQUEST_ID = "request_id";
    private static final String INAPP_RESPONSE_CODE = "response_code";
    private static final String INAPP_SIGNATURE = "inapp_signature";
    private static final String INAPP_SIGNED_DATA = "inapp_signed_data";
    private static final String NOTIFICATION_ID = "notification_id";
    
    /**
     * Listeners bound to this service and their service connections
     */
    private static List<Listener> listeners = new ArrayList<Listener>();
    private static Map<Listener, ServiceConnection> serviceConnections = new HashMap<Listener, ServiceConnection>();
    
    /**
     * Static and shared by every service instance. It is null until the market service binds, and
     * again after a disconnect or a RemoteException.
     */
    private static IMarketBillingService mService;
    
    private static LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
    private static HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();
    
    private LocalBinder binder = new LocalBinder();
    
    /**
     * Let's expose the status of the in-app billing 
     */
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_NOT_SUPPORTED = 1;
    public static final int STATUS_AWAITING_PURCHASE_HISTORY = 2;
    public static final int STATUS_NOT_PURCHASED = 3;
    public static final int STATUS_PURCHASED = 4;
    private int status = STATUS_UNKNOWN;
    
    /**
     * Activities bind to this service manually
     * @param context
     * @param listener
     */
    public static void bind(final Context context, final Listener listener) {
        Log.d(TAG, "bind");
        Intent i = new Intent(context, BillingService.class);
        ServiceConnection sc = new ServiceConnection() {
            
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "onServiceDisconnected");
                
                // Only the listener list is cleared here. The connection stays in
                // serviceConnections until unbind, so unbindService can still be called.
                listeners.remove(listener);
            }
            
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Log.d(TAG, "onServiceConnected");
                
                // The listener is recorded and gets the service before it joins listeners. Status
                // changes raised inside its onServiceConnected callback are therefore not sent to
                // it.
                serviceConnections.put(listener, this);
                BillingService service = ((LocalBinder)binder).getService();
                listener.onServiceConnected(service);
                
                listeners.add(listener);
            }
        };
        context.bindService(i, sc, Context.BIND_AUTO_CREATE);
    }
    
    public static void unbind(Context context, Listener listener) {
        Log.d(TAG, "unbind");
        // stop the service
        Intent intent = new Intent(context, BillingService.class);
        // stopService comes before unbindService. The service is not destroyed while other
        // listeners remain bound.
        context.stopService(intent);
        
        // unbind the service; unbinding calls no onServiceDisconnected, so the listener goes here
        listeners.remove(listener);
        ServiceConnection sc = serviceConnections.remove(listener);
        // Null when the connection never completed or this listener was already unbound.
        if(sc != null) {
            context.unbindService(sc);
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    public class LocalBinder extends Binder {
        /**
         * Only listeners in this process can reach the instance, because bind() casts the binder
         * to LocalBinder.
         */
        BillingService getService() {
            return BillingService.this;
        }
    }
    
    @Override
    public void onCreate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        status = prefs.getInt("iab_status", STATUS_UNKNOWN);
        // Ad flags follow the persisted status right away, before any market reply arrives.
        updateAdvertisingFlags();
        
        Log.d(TAG, "Initial status is " + status);
        
        // STATUS_PURCHASED and STATUS_NOT_PURCHASED are trusted from preferences and trigger no
        // market request. Unknown or unsupported re-checks support, and an interrupted restore is
        // retried.
        if(status == STATUS_UNKNOWN || status == STATUS_NOT_SUPPORTED) {
            checkBillingSupported();
        } else if(status == STATUS_AWAITING_PURCHASE_HISTORY) {
            restoreTransactions();
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action may be null; it then falls through to the final else and is only logged.
        Log.d(TAG, "onStartCommand " + intent.getAction());
        
        String action = intent.getAction();
        if (ACTION_RESPONSE_CODE.equals(action)) {
            // -1 and the RESULT_ERROR ordinal are used when the market omits the extras. Here the
            // response is only logged.
            long requestId = intent.getLongExtra(INAPP_REQUEST_ID, -1);
            int responseCodeIndex = intent.getIntExtra(INAPP_RESPONSE_CODE,
                    Consts.ResponseCode.RESULT_ERROR.ordinal());
            Log.d(TAG, "ACTION_RESPONSE_CODE for " + requestId + " is " + Consts.ResponseCode.valueOf(responseCodeIndex));
        } else if (ACTION_IN_APP_NOTIFY.equals(action)) {
            String notifyId = intent.getStringExtra(NOTIFICATION_ID);
            getPurchaseInformation(new String[]{notifyId});
        } else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            String signedData = intent.getStringExtra(INAPP_SIGNED_DATA);
            String signature = intent.getStringExtra(INAPP_SIGNATURE);
            // Starts as not purchased, so a failed verification (null list) or an empty list
            // stores STATUS_NOT_PURCHASED. Inside the loop each purchase overwrites it, so the
            // last verified purchase decides the status.
            int newStatus = STATUS_NOT_PURCHASED;
            
            // do the verification here
            Log.d(TAG, "About to verify purchases: " + signedData);
            ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature);
            if (purchases != null) {
                Log.d(TAG, "Verified purchase count is " + purchases.size());
                ArrayList<String> notifyList = new ArrayList<String>();
                for (Security.VerifiedPurchase vp : purchases) {
                    if(vp.purchaseState == Consts.PurchaseState.PURCHASED) {
                        newStatus = STATUS_PURCHASED;
                    } else {
                        newStatus = STATUS_NOT_PURCHASED;
                    }
                    
                    if (vp.notificationId != null) {
                        notifyList.add(vp.notificationId);
                    }
                }
                if (!notifyList.isEmpty()) {
                    // Send purchase or refund notification to the buyer.
                    Log.d(TAG, "Sending verified purchase notifications.");
                    String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
                    // Notification IDs are confirmed only once their purchases have passed
                    // verification. IDs from a failed verification are never confirmed.
                    confirmNotifications(startId, notifyIds);
                }
            }
            
            // update status from the last verified purchase
            updateStatus(newStatus);
            
        } else {
            Log.w(TAG, "unexpected action: " + action);
        }
        
        // The service is not restarted after being killed, so onStartCommand never sees a
        // redelivered null intent from a restart.
        return Service.START_NOT_STICKY;
    }
    
    @Override 
    public void onDestroy() {
        super.onDestroy();
        
        // manually unbind from market service when destroyed
        if(mService != null) {
            if(marketServiceConnection != null) {
                try {
                    unbindService(marketServiceConnection);
                } catch (IllegalArgumentException e) {
                    // not bound; nothing to unbind
                }
                marketServiceConnection = null;
            }
        }
    }
    
    /**
     * Sets ad flags based on status.
     */
    private void updateAdvertisingFlags() {
    	// Only a confirmed purchase hides ads. The ad-free banner appears only when billing works
    	// but nothing was bought.
    	switch(status) {
    	case STATUS_NOT_PURCHASED : 	showAds = true;
    									showAdFreeBanner = true;
    									break;
    	case STATUS_NOT_SUPPORTED : 	showAds = true;
    									showAdFreeBanner = false;
    									break;
    	case STATUS_PURCHASED : 		showAds = false;
    									showAdFreeBanner = false;
    									break;
    	default:						showAds = true;
    									showAdFreeBanner = false;
    	}
    }
    
    /**
     * Updates the status, persists it and notifies listeners.
     */
    private void updateStatus(int newStatus) {
    	Log.d(TAG, "updateStatus " + newStatus);
    	this.status = newStatus;
    	updateAdvertisingFlags();
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt("iab_status", this.status);
    	// commit writes synchronously, so the new status is stored before listeners react to it.
    	editor.commit();
    	
    	// Listeners are called on the thread that changed the status, either the main thread or
    	// the market service callback.
    	for(Listener listener : listeners) {
    		listener.onBillingStatusChanged(status);
    	}
    }
    
    /**
     * Runs the given request, or queues it until the market service is bound.
     * 
     * @param request
     * @return true if the request was run now; false if it was queued
     */
    protected boolean runRequest(BillingRequest request) {
        boolean requestResult = false;
        // While the market service is unbound, requests wait in FIFO order and are run from
        // onServiceConnected.
        if (mService == null) {
            mPendingRequests.add(request);
            // start up the market service
            bindToMarketBillingService();
        } else {
            // run the request
            requestResult = realRunRequest(request);
        }
        // True only when the request ran immediately; a queued request returns false.
        return requestResult;
    }
    
    /**
     * Runs the given request.
     * 
     * @param request
     * @return
     */
    protected boolean realRunRequest(BillingRequest request) {
        try {
            long requestId = request.run();
            Log.d(TAG, "request id: " + requestId);
            // A negative ID means no asynchronous response is expected, so the request is not kept
            // in mSentRequests.
            if (requestId >= 0) {
                mSentRequests.put(requestId, request);
            }
        } catch (RemoteException e) {
            Log.w(TAG, "remote billing service crashed");
            // Clearing mService makes the next runRequest queue the request and rebind.
            mService = null;
        }
        // True even after a RemoteException.
        return true;
    }
    
    /**
     * Binds to the MarketBillingService.
     * @return true if the binding succeeded; false otherwise
     */
    private boolean bindToMarketBillingService() {
        try {
            // On false or a SecurityException the request stays in mPendingRequests with nothing
            // left to drain it.
            return bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND"),
                marketServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e(TAG, "Security exception: " + e);
        }
        return false;
    }
    
    /**
     * Creates the billing request bundle.  This method puts the common API version
     * and package name extras.
     * @param method the method name for the request
     * @return the request bundle
     */
    protected Bundle createRequestBundle(String method) {
        Bundle request = new Bundle();
        request.putString(BILLING_REQUEST_METHOD, method);
        // Every request declares billing API version 1.
        request.putInt(BILLING_REQUEST_API_VERSION, 1);
        request.putString(BILLING_REQUEST_PACKAGE_NAME, getPackageName());
        return request;
    }
    
    /**
     * The ServiceConnection object for MarketBillingService
     */
    private ServiceConnection marketServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Market service disconnected");
            mService = null;
        }
        
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Market service connected");
            mService = IMarketBillingService.Stub.asInterface(service);
            
            // process pending requests
            while (mPendingRequests.size() > 0) {
                BillingRequest request = mPendingRequests.remove();
                realRunRequest(request);
            }
        }
    };
    
    /**
     * A BillingRequest represents a request to MarketBillingService.
     */
    abstract class BillingRequest {
        
        /**
         * Runs the billing request and returns the request ID
         * @return the request ID for this request, or -1 if there is none
         * @throws RemoteException if there was an error making
         *         the billing request
         */
        protected abstract long run() throws RemoteException;
        
        /**
         * Called when the response code for the request has been
         * received.  The default implementation does nothing.
         * @param responseCode the response code
         */
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
        }
    }
    
    /**
     * Checks if in-app billing is supported.
     */
    private void checkBillingSupported() {
        runRequest(new BillingRequest() {
            
            @Override
            protected long run() throws RemoteException {
                Bundle request = createRequestBundle("CHECK_BILLING_SUPPORTED");
                Bundle response;
                // If mService is null, this returns -1 and leaves the status unchanged.
                try {
                    response = mService.sendBillingRequest(request);
                } catch(NullPointerException npe) {
					return -1;
				}
                
                int responseCode = response.getInt(BILLING_RESPONSE_RESPONSE_CODE);
                boolean billingSupported = responseCode == Consts.ResponseCode.RESULT_OK.ordinal();
                
                // The status is persisted before restoreTransactions is called. If the restore
                // never finishes, onCreate retries it on the next start.
                updateStatus(billingSupported ? STATUS_AWAITING_PURCHASE_HISTORY : STATUS_NOT_SUPPORTED);
                
                if(billingSupported) {
                    restoreTransactions();
                }
                // The support check is synchronous, so no request ID is tracked.
                return -1;
            }
            
        });
    }
    
    /**
     * Restores previous purchase transactions for the user
     */
    public void restoreTransactions() {
        runRequest(new BillingRequest() {
            long mNonce;
            
            @Override
            protected long run() throws RemoteException {
                // A fresh nonce is generated for every run and is kept in the request object.
                mNonce = Security.generateNonce();
                Bundle request = createRequestBundle("RESTORE_TRANSACTIONS");
                request.putLong(BILLING_REQUEST_NONCE, mNonce);
                Bundle response = mService.sendBillingRequest(request);
                // -1 if the market returned no request ID.
                return response.getLong(BILLING_RESPONSE_REQUEST_ID, -1);
            }
            
            @Override
            protected void responseCodeReceived(Consts.ResponseCode responseCode) {
                Log.d(TAG, "restoreTransactions.responseCodeReceived " + responseCode);
            }
        });
    }
    
    /**
     * Requests that the given item be offered to the user for purchase.  The
     * purchase page intent is passed on to the listeners.
     * 
     * @param productId an identifier for the item to be purchased
     * @param developerPayload optional payload sent with the request
     */
    public void requestPurchase(final String productId, final String developerPayload) {
        runRequest(new BillingRequest() {
            
            @Override
            protected long run() throws RemoteException {
                Bundle request = createRequestBundle("REQUEST_PURCHASE");
                request.putString(BILLING_REQUEST_ITEM_ID, productId);
                
                // A payload is added only when given; a null payload omits the key.
                if(developerPayload != null) {
                    request.putString(BILLING_REQUEST_DEVELOPER_PAYLOAD, developerPayload);
                }
                
                Bundle response = mService.sendBillingRequest(request);
                
                PendingIntent pendingIntent = response.getParcelable(BILLING_RESPONSE_PURCHASE_INTENT);
                if(pendingIntent != null) {
                	// dispatch to listeners and let them forward back to the activity
                	for(Listener listener : listeners) {
						// The second argument is always null, so listeners must launch the
						// purchase page from pendingIntent alone.
                		listener.onBuyPageIntentResponse(pendingIntent, null);
                	}
                } else {
                    Log.e(TAG, "Error with requestPurchase");
                    // Without a purchase intent no listener is called and the request is not
                    // tracked.
                    return -1;
                }
                return response.getLong(BILLING_RESPONSE_REQUEST_ID, -1);
            }
            
            @Override
            protected void responseCodeReceived(Consts.ResponseCode responseCode) {
            }
            
        });
    }
    
    /**
     * Confirms receipt of a purchase state change for the given
     * notification IDs.
     * @param startId an identifier for the invocation instance of this service
     * @param notifyIds the list of notification IDs being confirmed
     */
    private void confirmNotifications(int startId, final String[] notifyIds) {
        runRequest(new BillingRequest() {
            
            @Override
            protected long run() throws RemoteException {
                Bundle request = createRequestBundle("CONFIRM_NOTIFICATIONS");
                // All IDs from one verified batch are confirmed in a single request.
                request.putStringArray(BILLING_REQUEST_NOTIFY_IDS, notifyIds);
                Bundle response = mService.sendBillingRequest(request);
                return response.getLong(BILLING_RESPONSE_REQUEST_ID, -1);
            }
            
            @Override
            protected void responseCodeReceived(Consts.ResponseCode responseCode) {
            }
        });
    }
    
    /**
     * Gets the purchase information for the given notification IDs.
     * The result arrives in an intent with the action ACTION_PURCHASE_STATE_CHANGED.
     * @param notifyIds the list of notification IDs to look up
     */
    private void getPurchaseInformation(final String[] notifyIds) {
        runRequest(new BillingRequest() {
            long mNonce;
            
            @Override
            protected long run() throws RemoteException {
                mNonce = Security.generateNonce();
                Bundle request = createRequestBundle("GET_PURCHASE_INFORMATION");
                request.putLong(BILLING_REQUEST_NONCE, mNonce);
                // The IDs come from one IN_APP_NOTIFY intent; the answer arrives as
                // ACTION_PURCHASE_STATE_CHANGED.
                request.putStringArray(BILLING_REQUEST_NOTIFY_IDS, notifyIds);
                Bundle response = mService.sendBillingRequest(request);
                return response.getLong(BILLING_RESPONSE_REQUEST_ID, -1);
            }
            
            @Override
            protected void responseCodeReceived(Consts.ResponseCode responseCode) {
            }
        });
    }
    
    
    // ========================== Interface ==========================
    
    /**
     * Activities adopt these handlers to receive updates from the BillingService 
     */
    public static interface Listener {
        public void onServiceConnected(BillingService service);
        
        // update UI
        public void onBillingStatusChanged(int status);
        
        public void onBuyPageIntentResponse(PendingIntent pendingIntent, Intent purchaseIntent);
    }
}
