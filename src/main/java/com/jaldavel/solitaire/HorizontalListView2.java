/*
 * A horizontal scroller that puts every adapter view at once into a single horizontal
 * LinearLayout, without reusing views. onLayout then forces each child to the scroller's height
 * and to a width of height times aspectRatio. aspectRatio starts at 0, so children have zero width
 * until it is set.
 */
package com.jaldavel.solitaire;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class HorizontalListView2 extends HorizontalScrollView {
	LinearLayout layout;
	public float aspectRatio;
	
	public HorizontalListView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
			
		addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
	}
		
	public void setAdapter(BaseAdapter adapter)	{
		// Old children are dropped first. getView is called with no convertView, so each call must
		// build a fresh view.
		layout.removeAllViews();
		
		int n = adapter.getCount();
		for(int i = 0; i < n; i++) {
			View v = adapter.getView(i, null, null);
			v.setClickable(true);
			if(v.getLayoutParams() == null) v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			layout.addView(v);
		}
		
		requestLayout();
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// size each child to the view height and the aspect ratio
		
		int h = getHeight();
		for(int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			// For example, a height of 300 with aspectRatio 0.75 gives 225 by 300. The sizes are
			// set before super positions the children.
			v.setLayoutParams(new LinearLayout.LayoutParams((int) (h * aspectRatio), h));
		}
		
		super.onLayout(changed, l, t, r, b);
	}
	
}
