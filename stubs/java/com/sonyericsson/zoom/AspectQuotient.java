/*
 * Stand-in: part of the vendored zoom library of which only BasicZoomControl and
 * PinchZoomListener came along, and which no package registry serves. Written from the callers in
 * this repo (BasicZoomControl, CustomZoomControl, ImageZoomView).
 */
package com.sonyericsson.zoom;

import android.graphics.PointF;

import java.util.Observable;

/**
 * Relates the size of an image to the size of the view showing it. The quotient is the aspect of
 * the image divided by the aspect of the view: (imageWidth / imageHeight) / (viewWidth /
 * viewHeight). Above 1 the image is wider than the view in proportion.
 */
public class AspectQuotient extends Observable
{

    /**
     * The aspect quotient, 1 until the first update.
     */
    private float mAspectQuotient = 1f;

    /**
     * The zoom per axis at which the image is shown one image pixel to one view pixel.
     */
    private final PointF mSizeAspect = new PointF(1f, 1f);

    /**
     * @return The aspect of the image divided by the aspect of the view.
     */
    public float get()
    {
        return mAspectQuotient;
    }

    /**
     * The zoom per axis at which the image is shown 1:1 in pixels: x is the image width divided
     * by the view width, y the image height divided by the view height. These are the values of
     * {@link ZoomState#getZoomX(float)} and {@link ZoomState#getZoomY(float)} at that size.
     * 
     * @return The size aspect.
     */
    public PointF getSizeAspect()
    {
        return mSizeAspect;
    }

    /**
     * @return true when the image is wider than the view in proportion (quotient above 1).
     */
    public boolean isLandscape()
    {
        return mAspectQuotient > 1f;
    }

    /**
     * Recalculates the quotient and the size aspect from the sizes, and notifies the observers
     * when either has changed.
     * 
     * @param viewWidth
     *            Width of the view.
     * @param viewHeight
     *            Height of the view.
     * @param contentWidth
     *            Width of the image.
     * @param contentHeight
     *            Height of the image.
     */
    public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth, float contentHeight)
    {
        float aspectQuotient = (contentWidth / contentHeight) / (viewWidth / viewHeight);
        float sizeAspectX = contentWidth / viewWidth;
        float sizeAspectY = contentHeight / viewHeight;

        if (aspectQuotient != mAspectQuotient || sizeAspectX != mSizeAspect.x || sizeAspectY != mSizeAspect.y)
        {
            mAspectQuotient = aspectQuotient;
            mSizeAspect.set(sizeAspectX, sizeAspectY);
            setChanged();
        }
        notifyObservers();
    }

}
