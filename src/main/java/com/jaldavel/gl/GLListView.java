/*
 * Draws a vertically scrolling list of item views supplied by an Adapter, holding a bound view
 * only for rows that overlap the visible window and moving off-screen views into a reuse pool.
 * Each draw walks every row, sums the heights into scrollMax and lays rows out from the top,
 * offset by currentScroll. A drag changes currentScroll directly. A fling hands scrolling to the
 * Scroller, whose position is read back at the end of each draw. setAdapter must be called before
 * the first draw.
 */
package com.jaldavel.gl;

import android.graphics.RectF;
import android.widget.Scroller;

import common.Log;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class GLListView extends GLView
{
	private static final String TAG = "GLListView";

	public interface Adapter
	{
		public int getCount();
		public float getHeight(int i);

		public GLView createDrawableItem(int i);
		public void bindDrawableItem(int i, GLView dr);
	}
	
	// converts between scroller pixel units and list scroll units
	private float scaleFactor = 40;
	
	protected Adapter adapter;
	/**
	 * Indexed by adapter position, where null means no view is bound; draw pads it to getCount but
	 * never shrinks it.
	 */
	private ArrayList<GLView> items = new ArrayList<GLView>();
	protected Scroller scroller;
	protected float currentScroll;
	/**
	 * Sum of all row heights, rebuilt on every draw and used as the upper fling bound.
	 */
	private float scrollMax;
	
	private List<GLView> recycledItems = new ArrayList<GLView>();
	
	public GLListView(GLScreen screen, float x, float y, float width, float height)
	{
		super(screen, x, y, width, height);

		scroller = new Scroller(screen.activity);
	}

	public void setAdapter(Adapter a)
	{
		adapter = a;
	}

	/**
	 * Moves a bound view to the pool and clears its slot; an empty slot is left alone, so repeated
	 * calls are harmless.
	 */
	private void recycle(int i)
	{
		GLView dr = items.get(i);
		if (dr != null)
		{
			recycledItems.add(dr);
			items.set(i, null);
		}
	}
	
	public void draw(GL10 gl)
	{
		RectF rect = getRect();

		int c = adapter.getCount();
		// Padding with nulls lets get(i) and set(i) work for every i below the count.
		if (items.size() < c)
		{
			items.ensureCapacity(c);
			while (items.size() < c)
				items.add(null);
		}
		
		float y = 0;
		scrollMax = 0;
		for (int i = 0; i < c; i++)
		{
			float h = adapter.getHeight(i);
			scrollMax += h;
			// The row ends above the viewport top; e.g. currentScroll 100, y 50, h 40 gives 90 <
			// 100, so it is skipped.
			if (y + h < currentScroll)
			{
				y += h;
				recycle(i);
				continue;
			}
			if (y > currentScroll + height)
			{
				y += h;
				recycle(i);
				continue;
			}
			
			GLView dr = items.get(i);
			
			if (dr == null)
			{
				// Pooled views are taken from the front; bind runs in both branches so a reused
				// view shows row i's data.
				if (recycledItems.size() > 0)
					dr = recycledItems.remove(0);
				else
					dr = adapter.createDrawableItem(i);
				adapter.bindDrawableItem(i, dr);
				items.set(i, dr); 
			}
				
			gl.glPushMatrix();
			// Places the row's centre: rect.top 200, y 80, currentScroll 50, h 40 gives 200 - 30 -
			// 20 = 150.
			gl.glTranslatef(0, rect.top-(y-currentScroll)-h/2, 0);
			dr.draw(gl);
			gl.glPopMatrix();
			y += h;
		}
		
		// Runs after drawing, so a fling step shows on the next frame.
		if (scroller.computeScrollOffset())
		{
			currentScroll = scroller.getCurrY() / scaleFactor;
		}
	}

	@Override
	public void onScroll(float distX, float distY)
	{
		currentScroll += (distY / scaleFactor);
		Log.d("ListView", "scroll:" + currentScroll);
	}

	@Override
	public void onFling(float velocityX, float velocityY)
	{
	    // Scroller works in scaled units, so with scaleFactor 40 and scrollMax 10 the fling is
	    // clamped to 0..400; x is pinned at 0.
	    scroller.fling(
	    		0, (int)(currentScroll * scaleFactor),
		        0, -(int)velocityY,
		        0, 0,
		        0, (int)(scrollMax * scaleFactor));
	}
}
