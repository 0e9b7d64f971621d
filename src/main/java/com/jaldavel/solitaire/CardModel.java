/*
 * Builds and draws a rounded-rectangle playing-card mesh for OpenGL ES 1.1 and produces the 52
 * card-face textures. The constructor builds the mesh, copies positions and one s,t pair per
 * vertex into newbuff, and records a pending front-asset request. rebufferData then uploads
 * newbuff and the index buffer to two buffer objects. drawSpecial draws the back with the
 * card-back texture and the front with that card's face texture. preload must run with a GL
 * context: it decodes the requested sheets, regenerates every face through
 * CardFaceTexture.getBitmap, which composes into one shared 256x256 bitmap, and then recycles the
 * sheets.
 */
package com.jaldavel.solitaire;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.util.Log;

import com.telrilor.solitairetech.free.R;
import com.jaldavel.gl.GLActivity;
import com.jaldavel.gl.GLModel;
import com.jaldavel.gl.GLTexture;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class CardModel extends GLModel
{
	/**
	 * Card dimensions in model units; CARD_ASPECT is 5.0 / 6.25 = 0.8.
	 */
	static final float CARD_WIDTH = 5.0f;
	static final float CARD_HEIGHT = 6.25f;
	static final float CARD_ASPECT = (CARD_WIDTH / CARD_HEIGHT);
	static final float CORNER_RADIUS = 0.5f;
	static final float CARD_THICKNESS = 0.02f;
	/**
	 * Triangles per rounded corner. createCardModel hard-codes 24 vertexes and 22 triangles per
	 * side for this value of 4, so those counts must change with it.
	 */
	static final int NUM_CORNER_POLYS = 4;

	/**
	 * Per-side counts set by createCardModel. The back's 22 triangles come first in the index
	 * buffer and the front's 22 follow, which drawSpecial relies on for its offsets.
	 */
	private int numFrontVerts;
	private int numBackVerts;
	private int numFrontFaces;
	private int numBackFaces;
	
	// Card blank background + overlay details
	CardFaceTexture[] faceTextures;

	private GLActivity activity;
	
	public float cardThickness;
	/**
	 * True from construction until rebufferData uploads newbuff and the indices and clears it.
	 */
	public boolean rebufferNeeded;

	/**
	 * SRC replaces the canvas pixels outright, so each face starts from the blank card. SRC_ATOP
	 * then paints details only where the blank is already opaque.
	 */
	Xfermode xferSRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);
	Xfermode xferSRC_ATOP = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

	Paint paint;
	
	/**
	 * Covers the whole 256x256 bmpCardFace, so the blank front is scaled to fill it.
	 */
	Rect rcDst = new Rect(0,0,256,256);
	/**
	 * One target shared by all 52 face textures. Each getBitmap call overwrites it, so faces must
	 * be uploaded one at a time, as preload does.
	 */
	Bitmap bmpCardFace;
	Canvas canvas;
	
	/**
	 * Decoded sheets, set only by preload, which recycles them right after binding the 52 faces.
	 */
	Bitmap bmpFrontBlank = null;
	Bitmap bmpLargeDetails = null;
	Bitmap bmpSmallDetails = null;
	
	/**
	 * loadedFronts is the last Preferences.cardFront seen; facesToLoad is the pending request that
	 * preload consumes and clears.
	 */
	private String loadedFronts;
	FacesAssetSet facesToLoad = null;
	
	private class FacesAssetSet
	{
		public String blankFront;
		public String largeDetails;
		public String smallDetails;

		public FacesAssetSet(String blankFront, String largeDetails, String smallDetails)
		{
			this.blankFront = blankFront;
			this.largeDetails = largeDetails;
			this.smallDetails = smallDetails;
		}
	}
	
	/**
	 * Downsampling factor read from R.integer.cards_resample. It is used both as the BitmapFactory
	 * inSampleSize and as the divisor for sheet source rectangles.
	 */
	private int resample = 1;
	
	/**
	 * Keyed by the large-details path, which is the value Preferences.cardFront is looked up with.
	 */
	private Map<String,FacesAssetSet> facesAssets = new HashMap<String,FacesAssetSet>();	

	public CardModel(GLActivity activity)
	{
		addFacesAssetSet("cards/front_1.png", "cards/faces_large_1.png", "cards/faces_small_1.png");
		addFacesAssetSet("cards/front_2.png", "cards/faces_large_2.png", "cards/faces_small_2.png");
		addFacesAssetSet("cards/front_3.png", "cards/faces_large_3.png", "cards/faces_small_3.png");

		// Create texture cache facilities
		this.faceTextures = new CardFaceTexture[52];

		this.activity = activity;
		
		this.resample = activity.getResources().getInteger(R.integer.cards_resample);

		paint = new Paint();
		paint.setFilterBitmap(true);
		bmpCardFace = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bmpCardFace);

		// Create individual cardFaceTextures
		for (int i=0; i<52; i++)
		{
			this.faceTextures[i] = new CardFaceTexture(i);
			this.faceTextures[i].useMipmaps = true;
		}

		// build the card mesh
		createCardModel();
		centerOnOrigin();
		// With min.z and max.z at plus and minus 0.01 from createCardModel, this gives 0.02 * 1.5
		// = 0.03.
		cardThickness = (max.z - min.z) * 1.5f;

		// 48 vertexes after createCardModel, so cfloats = 48*3 + 48*52*2 = 5136 floats, with
		// positions first and texture coordinates after.
		int cVerts = mVertexBuffer.capacity() / 3;
		int cfloats = cVerts * 3 + cVerts * 52 * 2;

		ByteBuffer bb = ByteBuffer.allocateDirect(cfloats*4);
		bb.order(ByteOrder.nativeOrder());
		newbuff = bb.asFloatBuffer();
		
		// Positions are copied with relative gets from the start, leaving newbuff at float 144,
		// where the s,t area begins.
		mVertexBuffer.position(0);
		for (int i = 0; i < cVerts; i++)
		{
			newbuff.put(mVertexBuffer.get()); 
			newbuff.put(mVertexBuffer.get());
			newbuff.put(mVertexBuffer.get());
		}
		newbuffOffsetToTexCoords = newbuff.position();
		tex = new GLTexture.GLAutoreleaseAssetTexture(activity, Preferences.cardBack);
		tex.useMipmaps = true;
		
		newbuff.position(newbuffOffsetToTexCoords);
		float x,y,s,t;
		// Runs over numBackVerts*2 = 48, every vertex of both sides, so back and front share the
		// same planar mapping.
		for (int i = 0; i < numBackVerts*2; i++)
		{
			// read the vertex position
			x = mVertexBuffer.get(i*3);
			y = mVertexBuffer.get(i*3+1);

			// normalize x,y in the texture tx, ty
			s   = (x - min.x) / (max.x - min.x);
			// Example: vertex (-2.0, 3.125) gives s = (-2.0 + 2.5) / 5 = 0.1 and t = 1, stored as
			// 1 - t = 0, so the card top maps to the bitmap's top row.
			t   = (y - min.y) / (max.y - min.y);

			newbuff.put(s);
			newbuff.put(1.0f - t);
		}
		// Rewound so that rebufferData uploads from the first float.
		newbuff.position(0);

		// we need to recreate the openGL buffers next frame. Clear flag on reload
		rebufferNeeded = true;
		
		// Queues the current front set for the first preload.
		updateCardFronts();
	}

	private void addFacesAssetSet(String blankFront, String largeDetails, String smallDetails)
	{
		// A later set with the same large-details path replaces the earlier one.
		facesAssets.put(largeDetails, new FacesAssetSet(blankFront, largeDetails, smallDetails));
	}

	public void updateCardBackground()
	{
		((GLTexture.GLAutoreleaseAssetTexture)this.tex).set(Preferences.cardBack);
	}
	
	/**
	 * Offsets are byte offsets into the buffer objects from rebufferData, which the caller must
	 * have bound. The texcoord offset 48*3*4 = 576 skips all positions. The back draws the first
	 * 66 indexes, and the front draws the next 66 from byte 66*2 = 132.
	 */
	public void drawSpecial(GL11 gl, SolitaireGame.Card card)
	{
		// indices base at 0
		
		tex.bind(gl);
		gl.glTexCoordPointer(
			2,						// s,t coords
			GL11.GL_FLOAT,
			0,
			numVertexes * 3 * 4);		// offset past all our xyz verts
		gl.glDrawElements(GL11.GL_TRIANGLES, numBackFaces * 3, GL11.GL_UNSIGNED_SHORT, 0);

		// cardNum indexes the 52 face textures, so it must be in 0..51.
		this.faceTextures[card.cardNum].bind(gl);
		gl.glTexCoordPointer(
		   2, 						// s,t coords
		   GL11.GL_FLOAT,
		   0,
		   numVertexes * 3 * 4);
		gl.glDrawElements(GL11.GL_TRIANGLES, numFrontFaces * 3, GL11.GL_UNSIGNED_SHORT, numBackFaces * 3 * 2);
	}

	/**
	 * Large-detail sheet layout: one 174-pixel column per suit, then a 222-pixel suit-icon row,
	 * then 219-pixel rows for three royal images.
	 */
	private final static int LARGE_DETAIL_WIDTH			= 174;
	private final static int LARGE_DETAIL_HEIGHT_SUIT	    = 222;
	private final static int LARGE_DETAIL_HEIGHT_ROYAL		= 219;

	/**
	 * number 0 selects the suit-icon row and 1 to 3 a royal row. Example: suit 2, number 3 gives
	 * left 348, right 522, top 222 + 2*219 = 660, bottom 879. With resample 2, integer division
	 * makes that 174, 330, 261, 439.
	 */
	private void drawLargeDetail(Canvas canvas2, Bitmap bmpFacesLargeDetails, Paint paint, int suit, int number, int x, int y, int width, int height)
	{
		Rect rcSrc = new Rect(suit * (LARGE_DETAIL_WIDTH), 0, (1 + suit) * (LARGE_DETAIL_WIDTH), LARGE_DETAIL_HEIGHT_SUIT);

		if (number > 0)
		{
			rcSrc.top = LARGE_DETAIL_HEIGHT_SUIT + (number - 1) * LARGE_DETAIL_HEIGHT_ROYAL;
			rcSrc.bottom = rcSrc.top + LARGE_DETAIL_HEIGHT_ROYAL;
		}
		
		// Scale source rect to the resampled bitmap
		rcSrc.left /= this.resample;
		rcSrc.top /= this.resample;
		rcSrc.right /= this.resample;
		rcSrc.bottom /= this.resample;
		
		Rect rcDst = new Rect(x,y,x+width,y+height);
		
		canvas2.drawBitmap(bmpFacesLargeDetails, rcSrc, rcDst, paint);
	}

	/**
	 * The small sheet is a grid of 61x54 cells addressed by column suit and row number. Each cell
	 * is drawn into a 61x44 box, squeezed vertically. Example: column 5, row 3 reads 305,162 to
	 * 366,216 before dividing by resample.
	 */
	private void drawSmallDetail(Canvas canvas2, Bitmap bmpFacesSmallDetails, Paint paint, int suit, int number, int x, int y)
	{
		Rect rcDst = new Rect(x, y, x+61, y+44);
		Rect rcSrc = new Rect(0,0,61,54);

		rcSrc.offset(suit*61,number*54);

		// Scale source rect to the resampled bitmap
		rcSrc.left /= this.resample;
		rcSrc.top /= this.resample;
		rcSrc.right /= this.resample;
		rcSrc.bottom /= this.resample;

		canvas2.drawBitmap(bmpFacesSmallDetails, rcSrc, rcDst, paint);
	}

	class CardFaceTexture extends GLTexture
	{
		private int cardIndex;

		public CardFaceTexture(int cardIndex)
		{
			this.cardIndex = cardIndex;
		}

		/**
		 * Left empty, so the base class's autorelease step does nothing for face textures.
		 */
		@Override
		protected void autorelease()
		{
		}

		@Override
		protected Bitmap getBitmap()
		{
			// bmpFrontBlank is set only by preload, so a face built before the first preload logs
			// and yields null.
			if (bmpFrontBlank == null)
			{
				Log.e("CardFace", "*** Face bitmap should never be null at this time ***");
				return null;
			}

			paint.setXfermode(xferSRC);

			canvas.drawBitmap(bmpFrontBlank, new Rect(0,0,bmpFrontBlank.getWidth(), bmpFrontBlank.getHeight()), rcDst, paint);
			paint.setXfermode(xferSRC_ATOP);

			// cardIndex 0..51 splits into four suits of 13 values, 0..12.
			int suit = cardIndex / 13;
			int cardVal = cardIndex % 13;

			// draw royal or suited icon
			if (cardVal < 10)
			{
				// Values 0 to 9 use the suit icon; 10, 11 and 12 use royal rows 1, 2 and 3.
				drawLargeDetail(canvas, bmpLargeDetails, paint, suit, 0, 50,58,173,174);
			}
			else
				drawLargeDetail(canvas, bmpLargeDetails, paint, suit, cardVal - 9, 60,69,169,165);

			// draw pips
			if (suit >= 2)
				cardVal += 13;
			// Suits 2 and 3 add 13, so rank indexes 0..25 fill an 8-column grid. Example: card 38
			// is suit 2, value 12, which becomes 25, at column 1, row 3. The suit mark comes from
			// row 3, columns 4 to 7, and is drawn in two more corners.
			drawSmallDetail(canvas, bmpSmallDetails, paint, cardVal % 8, cardVal / 8,  18,12);
			drawSmallDetail(canvas, bmpSmallDetails, paint, suit + 4, 3,  18, 201);
			drawSmallDetail(canvas, bmpSmallDetails, paint, suit + 4, 3,  200, 12);
					
			return bmpCardFace;
		}
	}


	
    // update the card fronts based on Preferences.cardFront
    public void updateCardFronts()
    {
    	// Only a changed preference sets a new request. A value that is not a registered key
    	// leaves facesToLoad null, and preload then loads nothing.
    	if (loadedFronts == null || 
    		!loadedFronts.equals(Preferences.cardFront))
    	{
    		// items identified by the number of the large faces
    		loadedFronts = Preferences.cardFront;
    		facesToLoad = this.facesAssets.get(loadedFronts);
    	}
    }
	
	public void preload(GL10 gl)
	{
    	// check if there is a request to load cards front bitmaps
		if (facesToLoad != null)
		{
			try
			{
				// load the card bitmaps and create/update textures
				BitmapFactory.Options ops = new BitmapFactory.Options();
				// inSampleSize shrinks each sheet by resample, which is why the source rects are
				// divided by it.
				ops.inSampleSize = this.resample;
				bmpFrontBlank = BitmapFactory.decodeStream(activity.getAssets().open(facesToLoad.blankFront), null, ops);
				bmpLargeDetails = BitmapFactory.decodeStream(activity.getAssets().open(facesToLoad.largeDetails), null, ops);
				bmpSmallDetails = BitmapFactory.decodeStream(activity.getAssets().open(facesToLoad.smallDetails), null, ops);

				for (int i=0; i<52; i++)
				{
					// Each face is flagged and bound here while the sheets are still decoded,
					// before they are recycled below.
					faceTextures[i].needsUpdate = true;
					faceTextures[i].bind(gl);
				}
				
				bmpFrontBlank.recycle();
				
				bmpLargeDetails.recycle();
				
				bmpSmallDetails.recycle();
				
				// Cleared only on success. After an IOException the request stays set, so the next
				// preload tries again.
				facesToLoad = null;
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds both sides of a 5 x 6.25 x 0.02 card centered on the origin. Each side has three
	 * quads (a top strip at indexes 0-3, a full-width middle band at 4-7 and a bottom strip at
	 * 8-11) plus four quarter-circle fans of radius 0.5 in the corners.
	 */
	private void createCardModel()
	{
		// generate vertex and index data
		final float gap = CORNER_RADIUS;

		float hWidth = CARD_WIDTH/2;
		float hHeight = CARD_HEIGHT/2;
		float hThickness = CARD_THICKNESS/2;

		min.x = -hWidth;
		min.y = -hHeight;
		min.z = -hThickness;
		max.x = hWidth;
		max.y = hHeight;
		max.z = hThickness;

		// per side: 12 rect vertexes + 4 corners * 3 fan vertexes = 24 vertexes
		// number of faces:   3 rectangles = 6 triangles
		//                   + 4 corner fans * 4 = 16 triangles
		//					 ----------------------------------
		//					 = 22 triangles
		numBackVerts = 24;
		numFrontVerts = numBackVerts;
		numVertexes = numBackVerts + numFrontVerts;

		this.numBackFaces = 22;
		this.numFrontFaces = this.numBackFaces; 				
		// Both sides give 48 vertexes and 44 triangles, so the buffers below hold 48*3*4 = 576 and
		// 44*3*2 = 264 bytes.
		int numTriangles = this.numBackFaces + this.numFrontFaces;

		// allocate buffers for vertexes and draw order indices
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(numVertexes * 3 * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		mVertexBuffer = byteBuf.asFloatBuffer();

		ByteBuffer idxBuf = ByteBuffer.allocateDirect(numTriangles * 3 * 2);
		idxBuf.order(ByteOrder.nativeOrder());
		mIndexBuffer = idxBuf.asShortBuffer();


		// back face: first 12 vertexes
		v(-hWidth + gap, hHeight, -hThickness);
		v(hWidth - gap, hHeight,-hThickness);
		v(-hWidth + gap, hHeight - gap, -hThickness);
		v(hWidth - gap, hHeight - gap, -hThickness);
		v(-hWidth, hHeight - gap, -hThickness);
		v(hWidth, hHeight - gap, -hThickness);
		v(-hWidth, -(hHeight - gap), -hThickness);
		v(hWidth, -(hHeight - gap), -hThickness);
		v(-hWidth + gap, -(hHeight - gap), -hThickness);
		v(hWidth - gap, -(hHeight - gap), -hThickness);
		v(-hWidth + gap, -hHeight, -hThickness);
		v(hWidth - gap, -hHeight, -hThickness);

		// center, left and right rects
		ft(0, 1, 2);
		ft(2, 1, 3);

		ft(4, 5, 6);
		ft(6, 5, 7);

		ft(8, 9, 10);
		ft(10, 9, 11);

		// Arc vertexes are numbered from 12, right after the 12 rect vertexes. Each corner adds 3,
		// so toIndex reaches 24 before the front side.
		int fromIndex = 4;
		int toIndex = 12;

		// top-left fan
		float centerX = -hWidth + gap;
		float centerY = hHeight - gap;
		for (int i = 1; i < NUM_CORNER_POLYS; i++)
		{
			// Angles are 22.5, 45 and 67.5 degrees; the arc end points are existing rect vertexes.
			// Example: at 22.5 degrees the first top-left point is (-2.0 - 0.462, 2.625 + 0.191) =
			// (-2.462, 2.816).
			float angle = (float) Math.toRadians((i * 90) / (float)NUM_CORNER_POLYS);
			v(centerX - (float) Math.cos(angle) * gap, centerY + (float) Math.sin(angle) * gap, -hThickness);
			ft(2, fromIndex, toIndex);
			fromIndex = toIndex;
			toIndex++;
		}
		// The closing triangle joins the last arc point to vertex 0, giving 4 triangles per
		// corner.
		ft(2, fromIndex, 0);

		// topRight fan
		fromIndex = 1;
		centerX = hWidth - gap;
		centerY = hHeight - gap;
		for (int i = 1; i < NUM_CORNER_POLYS; i++)
		{
			float angle = (float) Math.toRadians(i * 90 / (float)NUM_CORNER_POLYS);
			v(centerX + (float) Math.sin(angle) * gap, centerY + (float) Math.cos(angle) * gap, -hThickness);
			ft(3, fromIndex, toIndex);
			fromIndex = toIndex;
			toIndex++;
		}
		ft(3, fromIndex, 5);

		// left-bottom fan
		fromIndex = 10;
		centerX = -hWidth + gap;
		centerY = -hHeight + gap;
		for (int i = 1; i < NUM_CORNER_POLYS; i++)
		{
			float angle = (float) Math.toRadians(i * 90 / (float)NUM_CORNER_POLYS);
			v(centerX - (float) Math.sin(angle) * gap, centerY - (float) Math.cos(angle) * gap, -hThickness);
			ft(8, fromIndex, toIndex);
			fromIndex = toIndex;
			toIndex++;
		}
		ft(8, fromIndex, 6);

		// right-bottom fan
		fromIndex = 7;
		centerX = hWidth - gap;
		centerY = -hHeight + gap;
		for (int i = 1; i < NUM_CORNER_POLYS; i++)
		{
			float angle = (float) Math.toRadians(i * 90 / (float)NUM_CORNER_POLYS);
			v(centerX + (float) Math.cos(angle) * gap, centerY - (float) Math.sin(angle) * gap, -hThickness);
			ft(9, fromIndex, toIndex);
			fromIndex = toIndex;
			toIndex++;
		}
		ft(9, fromIndex, 11);

		// front face: next 12 vertexes

		v(-hWidth + gap, hHeight, hThickness);
		v(hWidth - gap, hHeight,  hThickness);
		v(-hWidth + gap, hHeight - gap, hThickness);
		v(hWidth - gap, hHeight - gap, hThickness);
		v(-hWidth, hHeight - gap, hThickness);
		v(hWidth, hHeight - gap, hThickness);
		v(-hWidth, -(hHeight - gap), hThickness);
		v(hWidth, -(hHeight - gap), hThickness);
		v(-hWidth + gap, -(hHeight - gap), hThickness);
		v(hWidth - gap, -(hHeight - gap), hThickness);
		v(-hWidth + gap, -hHeight, hThickness);
		v(hWidth - gap, -hHeight, hThickness);

		// front face indices are offset by the back face vertex count
		int frontBase = toIndex;

		// center, left and right rects (reversed winding)
		ft(frontBase + 1, frontBase + 0, frontBase + 2);
		// Front triangles swap the first two indexes of the back ones, so the winding is opposite
		// and each side faces outward.
		ft(frontBase + 1, frontBase + 2, frontBase + 3);

		ft(frontBase + 5, frontBase + 4, frontBase + 6);
		ft(frontBase + 5, frontBase + 6, frontBase + 7);

		ft(frontBase + 9, frontBase + 8, frontBase + 10);
		ft(frontBase + 9, frontBase + 10, frontBase + 11);

		// Skips the 12 front rect vertexes, so front arc points are numbered from 36.
		toIndex += 12;

		// top-left fan
		fromIndex = frontBase + 4;
		centerX = -hWidth + gap;
		centerY = hHeight - gap;
		for (int i = 1; i < NUM_CORNER_POLYS; i++)
		{
			float angle = (float) Math.toRadians((i * 90) / (float)NUM_CORNER_POLYS);
			v(centerX - (float) Math.cos(angle) * gap, centerY + (float) Math.sin(angle) * gap,  hThickness);
			// Arc triangles also reverse order, listing the new point before the previous one.
			ft(frontBase + 2, toIndex, fromIndex);
			fromIndex = toIndex;
			toIndex++;
		}
		ft(frontBase + 2, frontBase, fromIndex);

		// topRight fan
		fromIndex = frontBase + 1;
		centerX = hWidth - gap;
		centerY = hHeight - gap;
		for (int i = 1; i < NUM_CORNER_POLYS; i++)
		{
			float angle = (float) Math.toRadians(i * 90 / (float)NUM_CORNER_POLYS);
			v(centerX + (float) Math.sin(angle) * gap, centerY + (float) Math.cos(angle) * gap, hThickness);
			ft(frontBase + 3, toIndex, fromIndex);
			fromIndex = toIndex;
			toIndex++;
		}
		ft(frontBase + 3, frontBase + 5, fromIndex);

		// left-bottom fan
		fromIndex = frontBase + 10;
		centerX = -hWidth + gap;
		centerY = -hHeight + gap;
		for (int i = 1; i < NUM_CORNER_POLYS; i++)
		{
			float angle = (float) Math.toRadians(i * 90 / (float)NUM_CORNER_POLYS);
			v(centerX - (float) Math.sin(angle) * gap, centerY - (float) Math.cos(angle) * gap, hThickness);
			ft(frontBase + 8, toIndex, fromIndex);
			fromIndex = toIndex;
			toIndex++;
		}
		ft(frontBase + 8, frontBase + 6, fromIndex);

		// right-bottom fan
		fromIndex = frontBase + 7;
		centerX = hWidth - gap;
		centerY = -hHeight + gap;
		for (int i = 1; i < NUM_CORNER_POLYS; i++)
		{
			float angle = (float) Math.toRadians(i * 90 / (float)NUM_CORNER_POLYS);
			v(centerX + (float) Math.cos(angle) * gap, centerY - (float) Math.sin(angle) * gap, hThickness);
			ft(frontBase + 9, toIndex, fromIndex);
			fromIndex = toIndex;
			toIndex++;
		}
		ft(frontBase + 9, frontBase + 11, fromIndex);

		// rewind buffers
		mVertexBuffer.position(0);
		mIndexBuffer.position(0);
	}
	
	/**
	 * Positions for all 48 vertexes followed by texture coordinates; newbuffOffsetToTexCoords is
	 * the float index where the coordinates begin, 144.
	 */
	private FloatBuffer newbuff;
	private int newbuffOffsetToTexCoords;
	
	// Create the gl buffers to hold vertex, textures and index data
	public void rebufferData(GL11 gl)
	{
		// A zero name means no buffers exist yet; both names are created together.
		if (buffers[0] == 0)
		{
			// Only create buffers once
			gl.glGenBuffers(2, buffers, 0);
		}
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, buffers[0]);
		// Uploads all 5136 floats, 20544 bytes.
		gl.glBufferData(GL11.GL_ARRAY_BUFFER, (newbuff.capacity()*4), newbuff, GL11.GL_STATIC_DRAW);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
		gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, mIndexBuffer.capacity() * 2, mIndexBuffer, GL11.GL_STATIC_DRAW);

		rebufferNeeded = false;
		
		// Unbinding both targets keeps later array and draw calls from reading their pointers as
		// buffer offsets.
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
	}
}
