/*
 * Draws up to five vertical coloured marks across the view, each placed at a horizontal position
 * given in thousandths of the view's width. setMarks stores the five positions and calls
 * invalidate, so onDraw repaints them. onDraw reuses one Paint and one Path and resets the path
 * before each mark. A mark at zero is not drawn, and the first mark is also skipped when negative.
 */
package com.prironex.Timer4TM.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.prironex.Timer4TM.R;

public class DrawingView extends View {
	
    private Paint mPaint;
    private Path mPath;
    private int mMinusX;
    private int mGreenX;
    private int mYellowX;
    private int mRedX;
    private int mPlusX;
    /**
     * Positions are thousandths of the width, so with a width of 800 a mark of 500 lands at 500 *
     * 800 / 1000 = 400 px.
     */
    public static final int SIGNAL_MARK_MULTIPLIER = 1000; // Multiplier for all signal marks.
    /**
     * Also used as a right-edge margin for the last two marks.
     */
    public static final int SIGNAL_MARK_WIDTH = 6;
    
    public DrawingView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init();
    }

    @Override
    public void onDraw(Canvas canvas) {
    	int length;
    	int width = getWidth();
    	int height = getHeight();
    	
    	if (mMinusX > 0) {
	    	// Integer math multiplies before dividing, so fractional pixels are truncated rather
	    	// than lost entirely.
	    	length = mMinusX * width / SIGNAL_MARK_MULTIPLIER;
	        mPath.reset();
	        // Each line runs from 2 px below the top to 2 px above the bottom.
	        mPath.moveTo(length, 2);
	        mPath.lineTo(length, height - 2);
	        mPaint.setColor(getResources().getColor(R.color.GraceBlue));
	        canvas.drawPath(mPath, mPaint);
	    }
	    
    	if (mGreenX != 0) {
	    	length = mGreenX * width / SIGNAL_MARK_MULTIPLIER;
	        mPath.reset();
	        mPath.moveTo(length, 2);
	        mPath.lineTo(length, height - 2);
	        mPaint.setColor(getResources().getColor(R.color.MinGreen));
	        canvas.drawPath(mPath, mPaint);
	    }
	    
    	if (mYellowX != 0) {
	        length = mYellowX * width / SIGNAL_MARK_MULTIPLIER;
	        mPath.reset();
	        mPath.moveTo(length, 2);
	        mPath.lineTo(length, height - 2);
	        mPaint.setColor(getResources().getColor(R.color.MidYellow));
	        canvas.drawPath(mPath, mPaint);
    	}
    	
    	if (mRedX != 0) {
	        length = mRedX * width / SIGNAL_MARK_MULTIPLIER;
	        // With width 600 and redX 1000, length is 600; 606 > 600, so it becomes 594 and the
	        // mark stays visible.
	        if ((length + SIGNAL_MARK_WIDTH) > width)
	        	length = width - SIGNAL_MARK_WIDTH;
	        mPath.reset();
	        mPath.moveTo(length, 2);
	        mPath.lineTo(length, height - 2);
	        mPaint.setColor(getResources().getColor(R.color.MaxRed));
	        canvas.drawPath(mPath, mPaint);
    	}
    	
    	if (mPlusX != 0) {
	        length = mPlusX * width / SIGNAL_MARK_MULTIPLIER;
	        if ((length + SIGNAL_MARK_WIDTH) > width)
	        	length = width - SIGNAL_MARK_WIDTH;
	        mPath.reset();
	        mPath.moveTo(length, 2);
	        mPath.lineTo(length, height - 2);
	        mPaint.setColor(getResources().getColor(R.color.GraceBlue));
	        canvas.drawPath(mPath, mPaint);
    	}
    }
    
    public void setMarks(int minusX, int greenX, int yellowX, int redX, int plusX) {
        mMinusX = minusX;
        mGreenX = greenX;
        mYellowX = yellowX;
        mRedX = redX;
        mPlusX = plusX;
        // Requests a redraw so onDraw picks up the new positions.
        invalidate();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setDither(true);
        // Placeholder grey; onDraw sets each mark's colour before drawing.
        mPaint.setColor(0xFF888888);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.MITER);
        mPaint.setStrokeCap(Paint.Cap.BUTT);
        mPaint.setStrokeWidth(SIGNAL_MARK_WIDTH);
        mPath = new Path();
        mMinusX = 0;
        mPlusX = 0;
        mRedX = 0;
        mYellowX = 0;
        mGreenX = 0;
    }

}
