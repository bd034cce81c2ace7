/*
 * Stand-in: part of the vendored zoom library of which only BasicZoomControl and
 * PinchZoomListener came along, and which no package registry serves. Written from the callers in
 * this repo (BasicZoomControl, CustomZoomControl, ReaderPage, ImageZoomView).
 */
package com.sonyericsson.zoom;

import java.util.Observable;

/**
 * The zoom level and pan position of an {@link ImageZoomView}. Every setter marks the state as
 * changed, and the caller decides when to call {@link #notifyObservers()} so several changes are
 * drawn at once.
 * <p>
 * Pan is in image-relative units: (0.5, 0.5) puts the centre of the image in the centre of the
 * view, and panX 1 puts the right edge of the image in the centre of the view.
 * <p>
 * The zoom is the base level. At zoom 1 the image covers the view: the axis on which the image is
 * smaller in proportion to the view fills it exactly and the other axis reaches past it. The
 * per-axis zooms say how many view widths (or heights) the shown image spans.
 */
public class ZoomState extends Observable
{

    /**
     * The base zoom level.
     */
    private float mZoom = 1f;

    /**
     * The image-relative x-coordinate shown in the centre of the view.
     */
    private float mPanX = 0.5f;

    /**
     * The image-relative y-coordinate shown in the centre of the view.
     */
    private float mPanY = 0.5f;

    /**
     * @return The base zoom level.
     */
    public float getZoom()
    {
        return mZoom;
    }

    /**
     * Sets the base zoom level and marks the state as changed.
     * 
     * @param zoom
     *            The new zoom level.
     */
    public void setZoom(float zoom)
    {
        mZoom = zoom;
        setChanged();
    }

    /**
     * @return The image-relative x-coordinate shown in the centre of the view.
     */
    public float getPanX()
    {
        return mPanX;
    }

    /**
     * Sets the horizontal pan and marks the state as changed.
     * 
     * @param panX
     *            The image-relative x-coordinate to show in the centre of the view.
     */
    public void setPanX(float panX)
    {
        mPanX = panX;
        setChanged();
    }

    /**
     * @return The image-relative y-coordinate shown in the centre of the view.
     */
    public float getPanY()
    {
        return mPanY;
    }

    /**
     * Sets the vertical pan and marks the state as changed.
     * 
     * @param panY
     *            The image-relative y-coordinate to show in the centre of the view.
     */
    public void setPanY(float panY)
    {
        mPanY = panY;
        setChanged();
    }

    /**
     * The horizontal zoom: the width of the shown image in view widths. For an image wider than
     * the view in proportion (aspect quotient above 1) it is the zoom times the quotient, otherwise
     * the zoom itself.
     * 
     * @param aspectQuotient
     *            The value of {@link AspectQuotient#get()}.
     * @return The horizontal zoom.
     */
    public float getZoomX(float aspectQuotient)
    {
        return aspectQuotient > 1f ? mZoom * aspectQuotient : mZoom;
    }

    /**
     * The vertical zoom: the height of the shown image in view heights. For an image taller than
     * the view in proportion (aspect quotient below 1) it is the zoom divided by the quotient,
     * otherwise the zoom itself.
     * 
     * @param aspectQuotient
     *            The value of {@link AspectQuotient#get()}.
     * @return The vertical zoom.
     */
    public float getZoomY(float aspectQuotient)
    {
        return aspectQuotient < 1f ? mZoom / aspectQuotient : mZoom;
    }

}
