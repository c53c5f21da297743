/*
 * Draws a horizontal bar whose length is the progress percentage of the view's width, filling the
 * full height in the color given to setColor. setProgress may be called from any thread, since it
 * is synchronized and redraws with postInvalidate.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LineProgressBar extends View {
    private float mProgress;
    private int mMax;
    /**
     * Zero until setColor is called; setColor does not invalidate, so a new color appears on the
     * next draw.
     */
    private int mColor;
    private Paint mPaint = new Paint();//画笔
    
    public LineProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    public LineProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public LineProgressBar(Context context) {
        this(context, null);
    }
    
    public void setColor(int color) {
        this.mColor = color;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //获取总长度
        mMax = getWidth();
        //画笔颜色属性
        mPaint.setColor(mColor);
        // A stroke as thick as the view, drawn through its vertical center, fills the whole
        // height; at a width of 200 px and progress 40 the line runs from 0 to 80.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(getHeight());
        //抗锯齿效果
        mPaint.setAntiAlias(true);
        //画线，传入起始点坐标以及画笔对象
        canvas.drawLine(0, getHeight() / 2f, mProgress / 100 * mMax, getHeight() / 2f, mPaint);
    }
    
    public synchronized float getProgress() {
        return mProgress;
    }
    
    /**
     * Negative values throw, values above 100 are clamped to 100, and NaN fails every comparison,
     * so it leaves the progress unchanged.
     */
    public synchronized void setProgress(float progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > 100) {
            progress = 100;
        }
        if (progress <= 100) {
            mProgress = progress;
            postInvalidate();
        }
    }
    
}
