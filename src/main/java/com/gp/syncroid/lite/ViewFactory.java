/*
 * Resizes a view tree drawn for a 320 dp wide screen to the actual screen width. scaleView
 * computes one factor and, unless it is exactly 1, walks the tree depth-first, multiplying each
 * view's fixed sizes, margins, padding and text size. Each call scales the current values again,
 * so a tree must be scaled only once.
 */
package com.gp.syncroid.lite;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Scales the fixed sizes of a view tree by the screen's width over the width the layouts are
 * drawn for (320 dp), so the screens fill wider phones the same way.
 */
public class ViewFactory
{
	private static final float LAYOUT_WIDTH_DP = 320f;
	private static ViewFactory instance;

	public static ViewFactory getInstance()
	{
		if (instance == null)
		{
			instance = new ViewFactory();
		}
		return instance;
	}

	public void scaleView(View view)
	{
		DisplayMetrics metrics = view.getResources().getDisplayMetrics();
		// Width in dp divided by 320: a 1080 px wide screen at density 3 is 360 dp, which gives
		// 1.125.
		float scale = metrics.widthPixels / metrics.density / LAYOUT_WIDTH_DP;
		if (scale != 1f)
		{
			scale(view, scale);
		}
	}

	private void scale(View view, float scale)
	{
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null)
		{
			// Only positive sizes are scaled, because MATCH_PARENT and WRAP_CONTENT are negative
			// constants and must keep their meaning.
			if (params.width > 0)
			{
				// The cast truncates: a 100 px width becomes 112 px at 1.125.
				params.width = (int) (params.width * scale);
			}
			if (params.height > 0)
			{
				params.height = (int) (params.height * scale);
			}
			if (params instanceof ViewGroup.MarginLayoutParams)
			{
				ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
				margins.setMargins((int) (margins.leftMargin * scale), (int) (margins.topMargin * scale),
						(int) (margins.rightMargin * scale), (int) (margins.bottomMargin * scale));
			}
			view.setLayoutParams(params);
		}
		view.setPadding((int) (view.getPaddingLeft() * scale), (int) (view.getPaddingTop() * scale),
				(int) (view.getPaddingRight() * scale), (int) (view.getPaddingBottom() * scale));
		if (view instanceof TextView)
		{
			TextView text = (TextView) view;
			// getTextSize returns pixels, so the new size is set in pixels too; setting it in sp
			// would apply the density a second time.
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * scale);
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				scale(group.getChildAt(i), scale);
			}
		}
	}
}
