/*
 * A view that draws a black, three-pixel outline of a square-like rectangle centred along the
 * longer side of the preview layout, inset from its edges.
 */
package com.brilabex.aura;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

class DrawRectangle extends View {

	public DrawRectangle(Context context) {
		super(context);
		// The context must be an Activity, or this cast throws ClassCastException.
		m_activity = (Activity)context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(3);

		// The size comes from the preview layout, not from this view.
		int width = ((LinearLayout)m_activity.findViewById(R.id.preview)).getWidth();
		int height = ((LinearLayout)m_activity.findViewById(R.id.preview)).getHeight();

		int left = 3;
		int top = 3;
		int right = width - 6;
		int bottom = height - 6;
		
		// draw a centered square inside the preview
		if (width < height)
		{
			// For a 300x500 preview the correction is 100, which gives top 103, bottom 397, left 3
			// and right 294.
			int verticalCorrection = (height - width) / 2 ;
			top += verticalCorrection;
			bottom = width + top - 6;
		}
		else
		{
			// For a 500x300 preview the correction is 100, which gives left 103, right 397, top 3
			// and bottom 294.
			int horizontalCorrection = (width - height) / 2;
			left += horizontalCorrection;
			right = height + left - 6;
		}

		canvas.drawRect(left, top, right, bottom, paint);
        
		super.onDraw(canvas);
	}
	
	private Activity m_activity;

}
