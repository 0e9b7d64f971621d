/*
 * Score entry for a hiscore table, adding player, country, device id and a state that moves from
 * pending name to pending sync. It can be built from a local Score, from a server JSON object or
 * from the package stream.
 */
package com.jaldavel.scores;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Hiscore extends Score {

	/**
	 * Entries built from a local Score start at STATE_PENDING_NAME, and
	 * ScoresData.commitHiscoreName moves them to STATE_PENDING_SYNC.
	 */
	public static final int STATE_NORMAL = 0; 
	public static final int STATE_PENDING_NAME = 1;
	public static final int STATE_PENDING_SYNC= 2;
		
	public int state = STATE_NORMAL;
	public String playerName;
	public String countryCode;
	public String userId;

	public Hiscore() {
		super();
	}
	
	/**
	 * userId is the cached ScoresData.androidId, so ScoresData must have set it before this runs.
	 */
	public Hiscore( Score s ) {
		userId = ScoresData.androidId;
		timestamp = s.timestamp;
		score = s.score;
		duration = s.duration;
		threeCardDraw = s.threeCardDraw;
		deckSignature = s.deckSignature;
    	state = STATE_PENDING_NAME;
	}

	/**
	 * threeCardDraw and state are not read from the JSON, so they keep false and STATE_NORMAL.
	 * getString, getInt and getLong throw JSONException when a key is absent.
	 */
	public Hiscore( JSONObject j ) throws JSONException {
		userId = j.getString( "uid" );
		playerName = j.getString( "p" );
		score = j.getInt( "s" );
		duration = j.getInt( "d" );
		deckSignature = j.getString( "ds" );
		timestamp = j.getLong( "t" );
		countryCode = j.getString( "cc" );		
	}
	
	@Override
	public void addToHttpPostPairs(List<NameValuePair> pairs) {
		super.addToHttpPostPairs( pairs );
		
		pairs.add( new BasicNameValuePair( "uid", userId ) );
		pairs.add( new BasicNameValuePair( "pn", playerName ) );
		pairs.add( new BasicNameValuePair( "cc", countryCode ) );
	}

	@Override
	public void readFromPackage(PackageInputStream in) throws IOException {
		// These fields follow the base Score fields in the same order writeToPackage writes them;
		// changing one side breaks reading stored data.
		super.readFromPackage(in);
		playerName = in.readString();
		countryCode = in.readString();
		state = in.readInt();
		userId = in.readString();
	}

	@Override
	public void writeToPackage(PackageOutputStream out) throws IOException {
		super.writeToPackage(out);
		out.writeString( playerName );
		out.writeString( countryCode );
		out.writeInt( state );
		out.writeString( userId );
	}


}
