/*
 * Stand-in: part of the vendored zoom library of which only BasicZoomControl and
 * PinchZoomListener came along, and which no package registry serves. Written from the callers in
 * this repo (ReaderPage, ReaderActivity).
 */
package com.sonyericsson.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * View that draws the part of a bitmap selected by a {@link ZoomState}, and redraws whenever that
 * state notifies a change. Parts of the view that the image does not reach stay empty, so at a
 * zoom where the whole image fits it is shown centred.
 */
public class ImageZoomView extends View implements Observer
{

    /**
     * Paint used to draw the bitmap, with filtering for smooth scaling.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Part of the bitmap to draw, in bitmap pixels.
     */
    private final Rect mRectSrc = new Rect();

    /**
     * Where in the view the part is drawn, in view pixels.
     */
    private final Rect mRectDst = new Rect();

    /**
     * The aspect quotient of the image and this view.
     */
    private final AspectQuotient mAspectQuotient = new AspectQuotient();

    /**
     * The bitmap shown, or null.
     */
    private Bitmap mBitmap;

    /**
     * The zoom state drawn.
     */
    private ZoomState mState;

    public ImageZoomView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Shows a new bitmap. The aspect quotient is updated at once when the view already has a
     * size, otherwise at its next layout.
     * 
     * @param bitmap
     *            The bitmap to show.
     */
    public void setImage(Bitmap bitmap)
    {
        mBitmap = bitmap;
        updateAspectQuotient(getWidth(), getHeight());
        invalidate();
    }

    /**
     * @return The aspect quotient of this view, to hand to the zoom control.
     */
    public AspectQuotient getAspectQuotient()
    {
        return mAspectQuotient;
    }

    /**
     * Sets the zoom state to draw and observes it.
     * 
     * @param state
     *            The zoom state.
     */
    public void setZoomState(ZoomState state)
    {
        mState = state;
        mState.addObserver(this);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (mBitmap != null && mState != null)
        {
            float aspectQuotient = mAspectQuotient.get();
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            int bitmapWidth = mBitmap.getWidth();
            int bitmapHeight = mBitmap.getHeight();
            float zoomX = mState.getZoomX(aspectQuotient);
            float zoomY = mState.getZoomY(aspectQuotient);

            // The part of the bitmap the whole view covers: 1/zoom of the bitmap on each axis,
            // centred on the pan point.
            float srcWidth = bitmapWidth / zoomX;
            float srcHeight = bitmapHeight / zoomY;
            float srcLeft = mState.getPanX() * bitmapWidth - srcWidth / 2;
            float srcTop = mState.getPanY() * bitmapHeight - srcHeight / 2;
            float srcRight = srcLeft + srcWidth;
            float srcBottom = srcTop + srcHeight;

            // View pixels per bitmap pixel (the same on both axes while the quotient is current).
            float scaleX = viewWidth / srcWidth;
            float scaleY = viewHeight / srcHeight;

            float dstLeft = 0;
            float dstTop = 0;
            float dstRight = viewWidth;
            float dstBottom = viewHeight;

            // Where that part reaches past the bitmap (the image is smaller than the view on
            // that axis), draw only the bitmap and leave the rest of the view empty.
            if (srcLeft < 0)
            {
                dstLeft -= srcLeft * scaleX;
                srcLeft = 0;
            }
            if (srcRight > bitmapWidth)
            {
                dstRight -= (srcRight - bitmapWidth) * scaleX;
                srcRight = bitmapWidth;
            }
            if (srcTop < 0)
            {
                dstTop -= srcTop * scaleY;
                srcTop = 0;
            }
            if (srcBottom > bitmapHeight)
            {
                dstBottom -= (srcBottom - bitmapHeight) * scaleY;
                srcBottom = bitmapHeight;
            }

            mRectSrc.set(Math.round(srcLeft), Math.round(srcTop), Math.round(srcRight), Math.round(srcBottom));
            mRectDst.set(Math.round(dstLeft), Math.round(dstTop), Math.round(dstRight), Math.round(dstBottom));
            canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        updateAspectQuotient(right - left, bottom - top);
    }

    /**
     * Redraws when the zoom state notifies a change.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        invalidate();
    }

    /**
     * Updates the aspect quotient from the view size and the bitmap size. Without a bitmap, or
     * while the view has no size yet, there is nothing to relate.
     */
    private void updateAspectQuotient(int viewWidth, int viewHeight)
    {
        if (mBitmap != null && viewWidth > 0 && viewHeight > 0)
        {
            mAspectQuotient.updateAspectQuotient(viewWidth, viewHeight, mBitmap.getWidth(), mBitmap.getHeight());
        }
    }

}
