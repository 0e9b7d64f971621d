/*
 * Syncs locally stored game scores and hiscores with a remote server from a background Android
 * service. onStartCommand either syncs at once or, with no active network, registers a receiver
 * that starts the sync when a connection appears. updateAll fills the shared tasks queue in a set
 * order: fetch the service address from the config URL, push unsynced scores, push pending
 * hiscores, then fetch the global and national hiscore lists. Every task's onPostExecute calls
 * executeNextTask, so the tasks run one after another on the main thread. When the queue is empty,
 * ScoresData is saved if any task set scoreDataChanged.
 */
package com.jaldavel.scores;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import common.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ScoresService extends Service {
	private static final String TAG = "ScoresService";
	
	/**
	 * Default config address; onCreate uses it only when the "hiscoreConfigUrl" preference is not
	 * set.
	 */
	private static final String SERVER = "http://scores-config.example/qt/a.txt";
	/**
	 * Static and shared by every task, which reads it in doInBackground. onCreate replaces it with
	 * the stored preference, and GetHiscoreServiceUrlTask replaces it with the address it
	 * downloads.
	 */
	private static String hiscoreServiceUrl = "http://scores-host.example/su/hs.php";
	private String configUrl; // the "hiscoreConfigUrl" setting, SERVER unless set
	/**
	 * 1000 * 60 * 5 = 300000 ms.
	 */
	private static final int SYNC_INTERVAL = 1000 * 60 * 5; // 5 minutes in milliseconds
	private long lastSuccessfulUpdateTime; // retrieved from shared prefs in updateAll
	private static final String KEY_LAST_UPDATE = "scoresservice_last_update_time";

	// This is the object that receives interactions from clients
	private final IBinder mBinder = new LocalBinder();

	/**
	 * FIFO queue of tasks not yet started; executeNextTask removes from the head. An AsyncTask
	 * instance can execute only once, so updateAll builds new instances for each sync.
	 */
	private List<AsyncTask<Void, ?, ?>> tasks = new ArrayList<AsyncTask<Void,?,?>>();
	/**
	 * Set when the connectivity receiver is registered; while it is true, onStartCommand starts no
	 * further sync.
	 */
	private boolean awaitingDataConnection;
	/**
	 * Non-null exactly while registered, which tells updateAll it must unregister it.
	 */
	private BroadcastReceiver brConnectivity;
	/**
	 * Set by any task that changes ScoresData; executeNextTask saves once the queue drains, then
	 * clears it.
	 */
	private boolean scoreDataChanged;
	
	/**
	 * Broadcast action sent after a hiscore list has been replaced with downloaded data.
	 */
	public static final String EVENT_SCORES_CHANGED = "com.telrilor.solitaire.EVENT_SCORES_CHANGED";
	
	
	/**
	 * Repeated calls reach the same running instance through onStartCommand.
	 */
	public static void runService(Context context) {
		Intent intent = new Intent(context, ScoresService.class);
		context.startService(intent);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Received start id " + startId + ": " + intent);
		
		if(awaitingDataConnection) {
			// we're already awaiting a data connection: keep waiting, and the receiver syncs
		}
		else {
			ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connMgr.getActiveNetworkInfo();
			// A null active network means there is no default data connection right now.
			if(activeNetInfo == null) {
				// There is no network, so register for CONNECTIVITY_ACTION broadcasts.
				// If one becomes available we'll sync then.
				awaitingDataConnection = true;
				brConnectivity = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// The extra is true when connectivity was lost; it defaults to false, so a
						// broadcast without it counts as connected.
						boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
						if(!noConnectivity && awaitingDataConnection)
							updateAll();
					}
				};
				IntentFilter ifCon = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				registerReceiver(brConnectivity, ifCon);
			}
			else {
				updateAll();
			}
		}
		
        // If the process is killed, the system does not restart the service until it is started
        // again.
        return Service.START_NOT_STICKY;
    }

	
	/**
	 * Returns true when a task was started and false when the queue was empty.
	 * GetLatestHiscoresTask treats false as the end of the sync.
	 */
	private boolean executeNextTask() {
		boolean rv = false;
		if(tasks.size() == 0) {
			if(scoreDataChanged) {
				// we could keep track of which records have actually changed, but for now,
				// just save all of the data...
				ScoresData.data.save();
				scoreDataChanged = false;
			}
		}
		else {
			// Taking from index 0 keeps the order in which updateAll queued the tasks.
			AsyncTask<Void, ?, ?> task = tasks.remove(0);
			task.execute();
			rv = true;
		}
		return rv;
	}
	

	private void updateAll() {
		Log.d(TAG, "updateAll");
		// Drops any tasks left from an earlier sync, so only the freshly built queue runs.
		tasks.clear();
		if(brConnectivity != null) {
			// we only need ot null this when we've actually been broadcast the event, but for safety
			unregisterReceiver(brConnectivity);
			brConnectivity = null;
		}

		boolean gotStuffToPush = false;
		
		// Queued first so that the push and fetch tasks after it use the freshly downloaded
		// service address.
		tasks.add(new GetHiscoreServiceUrlTask());
		
		// Send any game scores to the server which have not been synchronised
		Score[] unsyncdScores = ScoresData.getUnsyncdScoreRecords();
		Log.d(TAG, "Number of unsyncd games = " + unsyncdScores.length);
		if(unsyncdScores.length > 0) {
			gotStuffToPush = true;
			tasks.add(new PushScoreRecordsTask(unsyncdScores));
		}

		// Send any hiscores to the server on the off-chance that they are not already there
		List<Hiscore> unsyncdHiscores = new ArrayList<Hiscore>();
		// Gathers the STATE_PENDING_SYNC entries from both the global and national tables into one
		// list for a single push task.
		ScoresData.data.hiscoresGlobal.addHiscoresToList(unsyncdHiscores, Hiscore.STATE_PENDING_SYNC);
		ScoresData.data.hiscoresNational.addHiscoresToList(unsyncdHiscores, Hiscore.STATE_PENDING_SYNC);
		if(unsyncdHiscores.size() > 0) {
			gotStuffToPush = true;
			tasks.add(new PushHiscoreCandidaciesTask(unsyncdHiscores));
		}
		
		// If there are pending name entries or candidate hiscores, then it means we
		// (a) don't want to display the existing hi-score data, and 
		// (b) may actually display a slightly out-of-date version of it.
		if(!ScoresData.hasHiscoresPendingNamesOrSync()) {
			// An empty country code marks the global list, and onPostExecute routes on
			// TextUtils.isEmpty. The second task uses the device's three-letter country code, for
			// example "GBR".
			tasks.add(new GetLatestHiscoresTask(""));
			tasks.add(new GetLatestHiscoresTask(Locale.getDefault().getISO3Country()));
		}
		
		// Set a limit on how often we can trigger an update, if there's nothing to push to the server
		if(!gotStuffToPush) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			lastSuccessfulUpdateTime = prefs.getLong(KEY_LAST_UPDATE, 0);
			// ensure that there is at least SYNC_INTERVAL milliseconds between the start of each sync op
			if(lastSuccessfulUpdateTime + SYNC_INTERVAL > System.currentTimeMillis()) {
				Log.d(TAG, "Not updating cos < 5 minutes since last update");
				// With the queue empty, executeNextTask below starts nothing and only saves data
				// that is already pending.
				tasks.clear();
				stopSelf();
			}
		}
		
		executeNextTask();
		stopSelf();
	}

	
	/**
	 * Downloads the text at configUrl and joins its lines without separators before trimming. It
	 * returns null on any status other than 200 or 206, or on an exception.
	 */
	private class GetHiscoreServiceUrlTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String hiscoreServiceUrl = null;
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(configUrl);
            try {
                HttpResponse response = httpClient.execute(httpGet);
                int httpCode = response.getStatusLine().getStatusCode();
                if(httpCode == 200 || httpCode == 206) {
                	InputStream strm = response.getEntity().getContent();
                	BufferedReader r = new BufferedReader(new InputStreamReader(strm));
                	StringBuilder total = new StringBuilder();
                	String line;
                	while((line = r.readLine()) != null) {
                	    total.append(line);
                	}
                	r.close();
                	hiscoreServiceUrl = total.toString().trim();
                }
                else {
                	Log.d(TAG, "got HTTP error " + httpCode);
                }
            }
            catch(Exception e) {
            	e.printStackTrace();
            }

			return hiscoreServiceUrl;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A null result keeps the current address and lets the queue continue.
			if(result != null) {
				// Any non-null text not starting with "http" empties the queue, so the next
				// executeNextTask only saves.
				if(!result.startsWith("http")) {
					// something strange is occurring, so stop trying to update scores
					tasks.clear();
				}
				else {
					// This is the outer static field; the local variable of the same name exists
					// only inside doInBackground.
					hiscoreServiceUrl = result;
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScoresService.this);
					SharedPreferences.Editor prefsEditor = prefs.edit();
					// Persisted so that onCreate loads this address the next time the service
					// starts.
					prefsEditor.putString("hiscoreServiceUrl", hiscoreServiceUrl);
					prefsEditor.commit();
				}
			}
			
			executeNextTask();
		}
	}
	
	
	/**
	 * Fetches one hiscore table, global when countryCode is empty, otherwise national, and
	 * replaces the stored list with it.
	 */
	private class GetLatestHiscoresTask extends AsyncTask<Void, Void, List<Hiscore>> {
		private String countryCode;

		public GetLatestHiscoresTask(String country) {
			countryCode = country;
		}
		
		@Override
		protected List<Hiscore> doInBackground(Void... params) {
			List<Hiscore> hiscores = new ArrayList<Hiscore>();
			
			HttpClient httpClient = new DefaultHttpClient();
			// For the global table this sends "?cc=" with an empty value.
			HttpGet httpGet = new HttpGet(hiscoreServiceUrl + "?cc=" + countryCode);
            try {
                HttpResponse response = httpClient.execute(httpGet);
                int httpCode = response.getStatusLine().getStatusCode();
                if(httpCode == 200 || httpCode == 206) {
                	InputStream strm = response.getEntity().getContent();
                	BufferedReader r = new BufferedReader(new InputStreamReader(strm));
                	StringBuilder total = new StringBuilder();
                	String line;
                	while((line = r.readLine()) != null) {
                	    total.append(line);
                	}
                	r.close();

                	JSONTokener tokener = new JSONTokener(total.toString());
            		// The body must be a top-level JSON array; anything else throws and is caught
            		// below, giving null.
            		JSONArray jarrayHiscores = (JSONArray)tokener.nextValue();
                	for(int i = 0; i < jarrayHiscores.length(); i++) {
                    	JSONObject jObj = jarrayHiscores.getJSONObject(i);
                		Hiscore hiscore = new Hiscore(jObj);
                		hiscores.add(hiscore);
                	}
                }
                else {
                	Log.d(TAG, "got HTTP error " + httpCode);
                	// Null marks failure and leaves the stored list unchanged, whereas an empty
                	// array replaces it with an empty list.
                	hiscores = null;
                }
            }
            catch(Exception e) {
            	e.printStackTrace();
            	hiscores = null;
            }

			return hiscores;
		}
		
		@Override
		protected void onPostExecute(List<Hiscore> hiscores) {
			if(hiscores != null) {
				// Save the new hiscores then notify the UI that they are available.
				scoreDataChanged = true;
				if(TextUtils.isEmpty(countryCode))
					ScoresData.data.hiscoresGlobal.hiscores = hiscores;
				else
					ScoresData.data.hiscoresNational.hiscores = hiscores;
				
				Intent intent = new Intent(EVENT_SCORES_CHANGED);
				sendBroadcast(intent);
			}

			// The fetch tasks come last in the queue, so the timestamp is written when the queue
			// drains after one of them, whether or not this fetch succeeded.
			if(!executeNextTask()) {
				lastSuccessfulUpdateTime = System.currentTimeMillis();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScoresService.this);
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putLong(KEY_LAST_UPDATE, lastSuccessfulUpdateTime);
				prefsEditor.commit();
			}
		}
	}

	
	/**
	 * Posts each score as a form-encoded "putscore" request using one client. The first HTTP error
	 * or exception stops the loop, so the returned list holds only scores posted before that
	 * point.
	 */
	private class PushScoreRecordsTask extends AsyncTask<Void, Void, List<Score>> {
		private Score[] scores;

		public PushScoreRecordsTask(Score[] unsyncdScores) {
			scores = unsyncdScores;
		}
		
		@Override
		protected List<Score> doInBackground(Void... params) {
			List<Score> pushedRecords = new ArrayList<Score>();

			HttpClient httpClient = new DefaultHttpClient();
			for(int i = 0; i < scores.length; i++) {
				Score score = scores[i];
				
				HttpPost httpPost = new HttpPost(hiscoreServiceUrl);
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("a", "putscore"));
				pairs.add(new BasicNameValuePair("uid", ScoresData.androidId));
				pairs.add(new BasicNameValuePair("gid", ""));
				// The country is sent per request from the current default locale, not taken from
				// the score.
				pairs.add(new BasicNameValuePair("cc", Locale.getDefault().getISO3Country()));
				score.addToHttpPostPairs(pairs);
                try {
                	httpPost.setEntity(new UrlEncodedFormEntity(pairs));
                	HttpResponse response = httpClient.execute(httpPost);
                    int httpCode = response.getStatusLine().getStatusCode();
                    if(httpCode == 200 || httpCode == 206) {
                    	pushedRecords.add(score);
                    	// the response body is read and discarded
                    	InputStream strm = response.getEntity().getContent();
                    	BufferedReader r = new BufferedReader(new InputStreamReader(strm));
                    	StringBuilder total = new StringBuilder();
                    	String line;
                    	while((line = r.readLine()) != null) {
                    	    total.append(line);
                    	}
                    	r.close();
                    }
                    else {
                    	Log.d(TAG, "got HTTP error " + httpCode);
                    	// Stops here, so this score and the ones after it are not marked as
                    	// synced.
                    	break;
                    }
                }
                catch(Exception e) {
                	e.printStackTrace();
                	break;
                }
                
                pushedRecords.add(score);
			}
			
			return pushedRecords;
		}

		@Override
		protected void onPostExecute(List<Score> result) {
			if(result != null) {
				scoreDataChanged = true;
				for (Score score : result) {
					// Only the returned scores are flagged; scoreDataChanged makes executeNextTask
					// persist the flag once the queue drains.
					score.syncdToServer = true;
				}
			}
			executeNextTask();
		}
	};

	
	/**
	 * Posts each pending hiscore as a "puthiscore" request without the uid or cc fields, stopping
	 * at the first failure like PushScoreRecordsTask.
	 */
	private class PushHiscoreCandidaciesTask extends AsyncTask<Void, Void, List<Hiscore>> {
		private List<Hiscore> hiscores;

		public PushHiscoreCandidaciesTask(List<Hiscore> unsyncdHiscores) {
			hiscores = unsyncdHiscores;
		}
		
		@Override
		protected List<Hiscore> doInBackground(Void... params) {
			List<Hiscore> pushedRecords = new ArrayList<Hiscore>();
			HttpClient httpClient = new DefaultHttpClient();
			for(int i = 0; i < hiscores.size(); i++) {
				Hiscore hiscore = hiscores.get(i);
				
				HttpPost httpPost = new HttpPost(hiscoreServiceUrl);
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("a", "puthiscore"));
				pairs.add(new BasicNameValuePair("gid", ""));
				hiscore.addToHttpPostPairs(pairs);
                try {
                	httpPost.setEntity(new UrlEncodedFormEntity(pairs));
                	HttpResponse response = httpClient.execute(httpPost);
                    int httpCode = response.getStatusLine().getStatusCode();
                    if(httpCode == 200 || httpCode == 206) {
                    	pushedRecords.add(hiscore);
                    	// the response body is read and discarded
                    	InputStream strm = response.getEntity().getContent();
                    	BufferedReader r = new BufferedReader(new InputStreamReader(strm));
                    	StringBuilder total = new StringBuilder();
                    	String line;
                    	while((line = r.readLine()) != null) {
                    	    total.append(line);
                    	}
                    	r.close();
                    }
                    else {
                    	Log.d(TAG, "got HTTP error " + httpCode);
                    	break;
                    }
                }
                catch(Exception e) {
                	e.printStackTrace();
                	break;
                }
                
                pushedRecords.add(hiscore);
			}
			
			return pushedRecords;
		}

		@Override
		protected void onPostExecute(List<Hiscore> result) {
			if(result != null) {
				scoreDataChanged = true;
				for (Hiscore hiscore : result) {
					// Moving each one out of STATE_PENDING_SYNC and flagging it synced records
					// that the server accepted it.
					hiscore.state = Hiscore.STATE_NORMAL;
					hiscore.syncdToServer = true;
				}
				scoreDataChanged = true;
			}
			executeNextTask();
		}
	};

	
	/**
	 * Class used for the client Binder.  Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Returns the live service object, so callers work on this instance directly.
		 */
		public Service getService() {
			// Return this instance of the service so clients can call public methods
			return ScoresService.this;
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();
		
		// Runs before any start command, so every sync begins with the stored addresses; the
		// static field's initial value is the fallback.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		hiscoreServiceUrl = prefs.getString("hiscoreServiceUrl", hiscoreServiceUrl);
		configUrl = prefs.getString("hiscoreConfigUrl", SERVER);
	}


	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

}
