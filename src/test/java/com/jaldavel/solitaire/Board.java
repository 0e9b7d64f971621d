package com.jaldavel.solitaire;

import android.content.SharedPreferences;
import android.opengl.GLU;
import android.preference.PreferenceManager;

import com.jaldavel.gl.GLActivity;
import com.jaldavel.gl.GLFloat3;
import com.jaldavel.solitaire.SolitaireGame.Card;

import host.Host;

import javax.microedition.khronos.opengles.GL11;

/**
 * Test helpers for the game screen: where to touch for a point of the table, and a game position
 * written in the game's own save format, which the activity restores when it starts.
 */
class Board {
	// place indexes in the save format
	static final int DECK = 0, DRAW = 1, OUT = 2, COL = 6;
	static final float[] ANCHOR_X = { -17.25f, -11.5f, 0, 5.75f, 11.5f, 17.25f, -17.25f, -11.5f, -5.75f, 0, 5.75f, 11.5f, 17.25f };

	static int card(int suit, int value) {
		return suit * 13 + value - 1;
	}

	/**
	 * The pixel that picks the point x, y of the table, through the matrices the game last drew
	 * with, as GameScreen unprojects a touch.
	 */
	static float[] pixel(Host host, float x, float y, float z) {
		float[] m = new float[16], p = new float[16], out = new float[3];
		host.gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, m, 0);
		host.gl.glGetFloatv(GL11.GL_PROJECTION_MATRIX, p, 0);
		// touch y counts from the top and GameScreen negates the unprojected y
		GLU.gluProject(x, -y, z, m, 0, p, 0, new int[] { 0, 0, Host.WIDTH, Host.HEIGHT }, 0, out, 0);
		return out;
	}

	static float[] pixel(Host host, GLFloat3 p) {
		return pixel(host, p.x, p.y, 0);
	}

	/**
	 * The pixel where a finger puts the dragged card over the point x, y: a move unprojects at a
	 * fixed depth, nearer than the table.
	 */
	static float[] dragPixel(Host host, GLFloat3 target) {
		float[] m = new float[16], p = new float[16], out = new float[4];
		host.gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, m, 0);
		host.gl.glGetFloatv(GL11.GL_PROJECTION_MATRIX, p, 0);
		int[] viewport = { 0, 0, Host.WIDTH, Host.HEIGHT };
		GLU.gluUnProject(Host.WIDTH / 2, Host.HEIGHT / 2, 0.64705884f, m, 0, p, 0, viewport, 0, out, 0);
		return pixel(host, target.x, target.y, out[2] / out[3]);
	}

	/**
	 * The pixel of a point of the flat overlay (dialogs, buttons): 20 units across, centred.
	 */
	static float[] overlayPixel(float x, float y) {
		float top = 10 / GLActivity.SCREEN_ASPECT;
		return new float[] { (x + 10) / 20 * Host.WIDTH, (top - y) / (2 * top) * Host.HEIGHT };
	}

	/** Play on the home screen, then the deal. */
	static void tapPlay(Host host) {
		host.runFor(200);
		float[] px = overlayPixel(-8, -3.75f);
		host.tap(px[0], px[1]);
		host.runFor(5000);
	}

	/** The pause menu's row at y, once the menu has drawn. */
	static void tapMenu(Host host, float rowY) {
		host.frames(2);
		float[] px = overlayPixel(0, rowY);
		host.tap(px[0], px[1]);
		host.runFor(150);
	}

	static void tap(Host host, Card card) {
		float[] px = pixel(host, card.pos);
		host.tap(px[0], px[1]);
	}

	/**
	 * Saves a game with the given cards, bottom first, in each of the 13 places (deck, draw, the
	 * four foundations, the seven columns), as the activity saves one when it is left mid-game.
	 * Deck cards and the column cards in faceDown lie face down.
	 */
	static void save(int[][] places, int... faceDown) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(
				org.robolectric.RuntimeEnvironment.getApplication()).edit();
		e.putLong("gameSaveTime", 1).putBoolean("started", true).putInt("scoreRecordedFlags", -1);
		StringBuilder all = new StringBuilder();
		int i = 0;
		for (int place = 0; place < places.length; place++) {
			StringBuilder sig = new StringBuilder();
			for (int n = 0; n < places[place].length; n++) {
				int num = places[place][n];
				char ch = (char) (num < 26 ? 'A' + num : 'a' + num - 26);
				sig.append(ch);
				all.append(ch);
				boolean down = place == DECK;
				for (int f : faceDown)
					down |= f == num;
				String prefix = "card_" + i++ + "_";
				e.putInt(prefix + "cardNum", num).putInt(prefix + "place", place);
				e.putFloat(prefix + "pos_x", ANCHOR_X[place]);
				e.putFloat(prefix + "pos_y", place >= COL ? 0.25f - 1.4f * n : 6.75f);
				e.putFloat(prefix + "pos_z", 0.02f * n + (place == DECK ? 0.01f : 0));
				e.putFloat(prefix + "angle_y", down ? 180 : 0);
			}
			e.putString("place_" + place, sig.toString());
		}
		e.putString("originalCards", all.toString());
		e.commit();
	}

	/**
	 * A game one move from its end: each foundation up to its queen, each king alone on a column.
	 */
	static int[][] kingsLeft() {
		int[][] places = new int[13][];
		for (int suit = 0; suit < 4; suit++) {
			places[OUT + suit] = new int[12];
			for (int v = 1; v <= 12; v++)
				places[OUT + suit][v - 1] = card(suit, v);
			places[COL + suit] = new int[] { card(suit, 13) };
		}
		return restInDeck(places);
	}

	/**
	 * Leaves the places not given empty, and puts every card not placed in the deck, which keeps
	 * the game going.
	 */
	static int[][] restInDeck(int[][] places) {
		java.util.List<Integer> rest = new java.util.ArrayList<Integer>();
		for (int n = 0; n < 52; n++) {
			boolean found = false;
			for (int[] place : places)
				for (int c = 0; place != null && c < place.length; c++)
					found |= place[c] == n;
			if (!found)
				rest.add(n);
		}
		for (int p = 0; p < places.length; p++)
			if (places[p] == null)
				places[p] = new int[0];
		places[DECK] = new int[rest.size()];
		for (int k = 0; k < rest.size(); k++)
			places[DECK][k] = rest.get(k);
		return places;
	}
}
