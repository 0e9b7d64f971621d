/*
 * Ordered list of hiscores with a title resource and game mode, stored in the package stream.
 * ScoresData keeps it sorted by score, highest first, and queries it by entry state.
 */
package com.jaldavel.scores;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HiscoreTable extends Packageable {

	/**
	 * Not written to the package, so ScoresData sets it after every construction.
	 */
	public int titleId;
	public boolean threeCardDraw;
	public String countryCode;
	public List<Hiscore> hiscores = new ArrayList<Hiscore>();

	@Override
	public void readFromPackage(PackageInputStream in) throws IOException {
		threeCardDraw = in.readBoolean();
		countryCode = in.readString();
		hiscores = in.readPackageableList( Hiscore.class );
	}

	@Override
	public void writeToPackage(PackageOutputStream out) throws IOException {
		out.writeBoolean( threeCardDraw );
		out.writeString( countryCode );
		out.writePackageableList( hiscores );
	}

	/**
	 * Appends the entries in the given state to hs. The same Hiscore object is inserted into both
	 * the global and national tables, so collecting from both yields it only once.
	 */
	public void addHiscoresToList( List<Hiscore> hs, int state ) {
		if( hiscores != null ) {
			for( int hi = 0; hi < hiscores.size(); hi++ ) {
				Hiscore h = hiscores.get( hi );
				if( h != null && h.state == state ) {
					// drop any earlier entry so the score is listed once, at the end
					hs.remove( h );
					// add
					hs.add( h );
				}
			}
		}
	}

	/**
	 * Returns the first match in table order, which is the highest-scoring one because ScoresData
	 * inserts in descending score order. Returns null if there is none.
	 */
	public Hiscore getFirstHiscorePendingName() {
		if( hiscores != null ) {
			for( int hi = 0; hi < hiscores.size(); hi++ ) {
				Hiscore h = hiscores.get( hi );
				if( h != null && h.state == Hiscore.STATE_PENDING_NAME ) {
					return h;
				}
			}
		}
		return null;
	}

}
