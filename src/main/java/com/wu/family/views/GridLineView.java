/*
 * An ImageView that draws a white grid over its image: three horizontal and three vertical lines,
 * splitting it into quarters each way.
 */
package com.wu.family.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GridLineView extends ImageView {

	private Paint paint  = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG );
	final int LINENUM = 3;
	public GridLineView(Context context) {
		super(context);
	}
	
	public GridLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GridLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(Color.WHITE);
		int w = getWidth();
		int h = getHeight();
		// Integer math: for a height of 400, the lines fall at y = 100, 200 and 300.
		for(int i=1;i<=LINENUM;i++){
			canvas.drawLine(0, h*i/(LINENUM+1), w, h*i/(LINENUM+1), paint);
		}
		for(int j=1;j<=LINENUM;j++){
			canvas.drawLine(w*j/(LINENUM+1), 0, w*j/(LINENUM+1), h, paint);
		}
	}
}
