/*
 * WebView that clips everything it draws to a rounded rectangle. Corner radii live in an
 * eight-entry array that setRoundRadius fills, every constructor sets all four corners to 25, and
 * onDraw rebuilds the clip path from the current scroll position before WebView draws.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

public class RoundWebView extends WebView {

    private Path mPath = new Path();
    private RectF mRectF = new RectF();
    /**
     * Holds an x and a y radius per corner, in the order top-left, top-right, bottom-right,
     * bottom-left, as Path.addRoundRect expects.
     */
    private float mRadiusArray[] = new float[]{0, 0, 0, 0, 0, 0, 0, 0};

    public RoundWebView(Context context) {
        super(context);
        init(context, null);
    }

    public RoundWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        float topLeftRadius = 25, topRightRadius = 25, bottomRightRadius = 25, bottomLeftRadius = 25;

        setRoundRadius(topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius);
    }


    public void setRoundRadius(float radius) {
        // Negative input is clamped to 0, so -5 gives square corners.
        radius = radius > 0 ? radius : 0;
        setRoundRadius(radius, radius, radius, radius);
    }

    /**
     * Each corner's value is written to both its x and y slot, so corners are circular arcs;
     * invalidate() redraws with the new radii.
     */
    public void setRoundRadius(float leftTopRadius, float rightTopRadius, float rightBottomRadius, float leftBottomRadius) {
        mRadiusArray[0] = (leftTopRadius > 0 ? leftTopRadius : 0);
        mRadiusArray[1] = (leftTopRadius > 0 ? leftTopRadius : 0);
        mRadiusArray[2] = (rightTopRadius > 0 ? rightTopRadius : 0);
        mRadiusArray[3] = (rightTopRadius > 0 ? rightTopRadius : 0);
        mRadiusArray[4] = (rightBottomRadius > 0 ? rightBottomRadius : 0);
        mRadiusArray[5] = (rightBottomRadius > 0 ? rightBottomRadius : 0);
        mRadiusArray[6] = (leftBottomRadius > 0 ? leftBottomRadius : 0);
        mRadiusArray[7] = (leftBottomRadius > 0 ? leftBottomRadius : 0);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        //获取偏移量
        int scrollX = this.getScrollX();
        int scrollY = this.getScrollY();

        // Reset each frame so rectangles from earlier draws do not pile up in the path.
        mPath.reset();

        //按滚动偏移取当前可见区域的矩形
        mRectF.set(scrollX, scrollY, this.getWidth() + scrollX, this.getHeight() + scrollY);

        //向路径中添加圆角矩形。radii 数组定义圆角矩形的四个圆角的 x,y 半径，radii长度必须是8
        mPath.addRoundRect(mRectF, mRadiusArray, Path.Direction.CW);
        // Clipping before super.onDraw cuts the page content to the rounded shape; clipping
        // afterwards would have no effect on it.
        canvas.clipPath(mPath);

        super.onDraw(canvas);
    }
}
