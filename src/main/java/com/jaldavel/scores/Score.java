/*
 * Record of one finished game, stored in the package stream and sent to the server as HTTP form
 * pairs.
 */
package com.jaldavel.scores;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * a simple game score with timestamp
 *
 */
public class Score extends Packageable {
	public long timestamp;
	public int score;
	public int duration; /* in msecs */
	public boolean threeCardDraw;
	public String deckSignature;
	/**
	 * Set per record; ScoresData.getUnsyncdScoreRecords returns the records where this is false.
	 */
	public boolean syncdToServer;

	public void addToHttpPostPairs( List<NameValuePair> pairs ) {
		pairs.add( new BasicNameValuePair( "t", Long.toString( timestamp ) ) ); 
		pairs.add( new BasicNameValuePair( "s", Integer.toString( score ) ) ); 
		pairs.add( new BasicNameValuePair( "d", Integer.toString( duration ) ) ); 
		// The game type is sent as "3" for three-card draw and "1" otherwise.
		pairs.add( new BasicNameValuePair( "gt", threeCardDraw ? "3" : "1" ) ); 
		pairs.add( new BasicNameValuePair( "ds", deckSignature ) );
	}

	@Override
	public void readFromPackage(PackageInputStream in) throws IOException {
		timestamp = in.readLong();
		score = in.readInt();
		duration = in.readInt();
		// One flag byte: bit 0 is threeCardDraw and bit 6 is syncdToServer; other bits are
		// ignored.
		byte b = in.readByte();
		threeCardDraw = (b & 1) == 1;
		syncdToServer = (b & (1 << 6)) == (1 << 6);
		deckSignature = in.readString();
	}

	@Override
	public void writeToPackage(PackageOutputStream out) throws IOException {
		out.writeLong( timestamp );
		out.writeInt( score );
		out.writeInt( duration );
		// Example: a synced three-card game gives 1 | 64 = 65. The order of writes must match
		// readFromPackage.
		int b = threeCardDraw ? 1 : 0;
		if( syncdToServer )
			b |= (1 << 6);
		out.writeByte( (byte)(b & 0xFF) );
		out.writeString( deckSignature );
	}
	
}
