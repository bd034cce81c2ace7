package com.sonyericsson.zoom;

import android.graphics.PointF;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * Zoom control to use with {@link PinchZoomListener} to zoom a view.
 * 
 */
public class BasicZoomControl implements Observer
{

    /**
     * The maximum allowed zoom level.
     */
    protected static final float MAX_ZOOM = 16.f;

    /**
     * The minimum allowed zoom level.
     */
    protected static final float MIN_ZOOM = 1.f;

    /**
     * The current AspectQuotient, set from outside.
     */
    protected AspectQuotient mAspectQuotient;

    /**
     * The current zoom state.
     */
    protected final ZoomState mState;

    /**
     * If the last pan actually moved the image
     */
    protected boolean didPan = false;

    protected DecimalFormat df;

    /**
     * Creates a BasicZoomControl.
     */
    public BasicZoomControl()
    {
        mState = new ZoomState();
        df = new DecimalFormat("0.00");
    }

    /**
     * Get the {@link AspectQuotient} from the view to get access to the {@link AspectQuotient#get()} and
     * {@link AspectQuotient#getSizeAspect()} methods so we can handle zoom and pan correctly.
     * 
     * @param aspectQuotient
     */
    public void setAspectQuotient(AspectQuotient aspectQuotient)
    {
        // Detach from the previous quotient so its changes no longer re-clamp this control. A null
        // argument throws when the observer is added.
        if (mAspectQuotient != null)
        {
            mAspectQuotient.deleteObserver(this);
        }
        mAspectQuotient = aspectQuotient;
        mAspectQuotient.addObserver(this);
    }

    /**
     * Retrieves the current zoom state.
     * 
     * @return The current zoom state.
     * @see #setAspectQuotient(AspectQuotient)
     */
    public ZoomState getZoomState()
    {
        // The same instance is returned every time, so changes made through it act on this control
        // directly.
        return mState;
    }

    /**
     * Zoom to the given factor with (xc, yc) as zoom center in view proportions.
     * 
     * @param factor
     *            The zoom level to set.
     * @param xc
     *            The x-coordinate of the zoom center (proportionally to the view width).
     * @param yc
     *            The y-coordinate of the zoom center (proportionally to the view height).
     */
    public void zoom(float factor, float xc, float yc)
    {
        // setAspectQuotient must have been called first, because every zoom or pan reads the
        // aspect.
        float aspectQuotient = mAspectQuotient.get();
        float prevZoomX = mState.getZoomX(aspectQuotient);
        float prevZoomY = mState.getZoomY(aspectQuotient);

        // Clamp before reading the new per-axis zoom, so the pan compensation uses the zoom
        // actually applied.
        mState.setZoom(factor);
        limitZoom();

        float zoomX = mState.getZoomX(aspectQuotient);
        float zoomY = mState.getZoomY(aspectQuotient);

        /* Calculate the difference in viewable area before and after zoom, in proportions of the total pixel width. */
        float zoomByX = (1 / prevZoomX) - (1 / zoomX);
        float zoomByY = (1 / prevZoomY) - (1 / zoomY);

        /* Calculate the amount of panning needed given the zoom center relative to the whole viewable area. */
        float panX = (xc - 0.5f) * zoomByX;
        // Example for x: going from zoom 1 to 2 gives zoomByX = 1 - 0.5 = 0.5. With xc = 1 (right
        // edge), panX = 0.5 * 0.5 = 0.25, which moves the pan from 0.5 to 0.75.
        float panY = (yc - 0.5f) * zoomByY;

        /* Zoom should always keep the image centered at the zoom center. Pan to compensate for that. */
        mState.setPanX(mState.getPanX() + panX);
        mState.setPanY(mState.getPanY() + panY);

        // The compensation can overshoot the allowed range, for example when zooming out near an
        // edge.
        limitPan();

        Log.i("LOSTBYTES", "zoomx: " + zoomX + ", zoomy: " + zoomY);

        // notify the change
        mState.notifyObservers();
    }

    /**
     * Pan dx, dy view proportions.
     * 
     * @param dx
     *            The amount to move by in view proportions in the x direction.
     * @param dy
     *            The amount to move by in view proportions in the y direction.
     */
    public void pan(float dx, float dy)
    {
        float aspectQuotient = mAspectQuotient.get();

        // oldPanX = meaning the "in picture" pan coordinate, 0-1, for example panX 1 means we're at the right side of
        // the picture
        float oldPanX = mState.getPanX();

        // dx and dy are relative to the view size, scaled by the zoom level
        mState.setPanX(mState.getPanX() + dx / mState.getZoomX(aspectQuotient));
        // Deltas are divided by the axis zoom. At zoom 2, dragging a full view width moves the pan
        // by only 0.5.
        mState.setPanY(mState.getPanY() + dy / mState.getZoomY(aspectQuotient));
        limitPan();

        // Only the x axis counts, so a vertical-only pan, or a pan held at the edge by clamping,
        // reports no movement.
        didPan = (oldPanX != mState.getPanX());

        // notify the change
        mState.notifyObservers();
    }

    /**
     * Toggles between no zoom and the view's size aspect zoom.
     * 
     * @param xc
     *            The x-coordinate of the zoom center in view proportions.
     * @param yc
     *            The y-coordinate of the zoom center in view proportions.
     */
    public void resetZoom(float xc, float yc)
    {
        float aspectQuotient = mAspectQuotient.get();
        PointF realZoom = mAspectQuotient.getSizeAspect();
        float zoomX = mState.getZoomX(aspectQuotient);

        // Exact comparison: any zoom other than exactly 1 resets to 1. At 1 it zooms to the size
        // aspect, which limitZoom keeps within 1..16.
        if (zoomX != 1.f)
        {
            zoom(1f, xc, yc);
        }
        else
        {
            zoom(realZoom.x, xc, yc);
        }
    }

    /**
     * Exact float equality works because limitPan stores these same bounds. At x zoom 1 both
     * bounds are 0.5, so this is always true.
     */
    public boolean atTheEdge()
    {
        float aspectQuotient = mAspectQuotient.get();
        float zoomX = mState.getZoomX(aspectQuotient);
        float panMinX = 0.5f - getMaxPanDelta(zoomX);
        float panMaxX = 0.5f + getMaxPanDelta(zoomX);

        return mState.getPanX() == panMinX || mState.getPanX() == panMaxX;
    }

    /**
     * Was the last pan actually moving the image
     * 
     * @return true if the last pan changed the horizontal pan position
     */
    public boolean didMove()
    {
        return didPan;
    }

    /**
     * Calculates the maximum panning delta for a given axis.
     * 
     * @param zoom
     *            The current axis zoom level.
     * @return The maximum panning delta (distance from the center of the axis).
     */
    protected float getMaxPanDelta(float zoom)
    {
        // share of the image that lies outside the view on this axis
        float hiddenFraction = (zoom - 1.f) / zoom;
        // don't allow the picture to disappear
        return Math.max(0.f, hiddenFraction * 0.5f);
    }

    /**
     * This method limits the current zoom level.
     */
    protected void limitZoom()
    {
        // This clamps the base zoom level, not the per-axis zoom derived from the aspect.
        if (mState.getZoom() < MIN_ZOOM)
            mState.setZoom(MIN_ZOOM);
        else if (mState.getZoom() > MAX_ZOOM)
            mState.setZoom(MAX_ZOOM);
    }

    /**
     * Limits the pan values so that too large panning is not allowed.
     */
    protected void limitPan()
    {
        // Example: at axis zoom 2, getMaxPanDelta gives (1/2) * 0.5 = 0.25, so the pan stays
        // within 0.25..0.75. At zoom 1 or below the range collapses to 0.5.
        float aspectQuotient = mAspectQuotient.get();
        float zoomX = mState.getZoomX(aspectQuotient);
        float zoomY = mState.getZoomY(aspectQuotient);

        // allowed pan range on each axis
        float panMinX = 0.5f - getMaxPanDelta(zoomX);

        float panMaxX = 0.5f + getMaxPanDelta(zoomX);

        float panMinY = 0.5f - getMaxPanDelta(zoomY);
        float panMaxY = 0.5f + getMaxPanDelta(zoomY);

        if (mState.getPanX() < panMinX)
        {
            mState.setPanX(panMinX);
        }
        if (mState.getPanX() > panMaxX)
        {
            mState.setPanX(panMaxX);
        }
        if (mState.getPanY() < panMinY)
        {
            mState.setPanY(panMinY);
        }
        if (mState.getPanY() > panMaxY)
        {
            mState.setPanY(panMaxY);
        }
    }

    /**
     * The per-axis zoom depends on the aspect, so a change in the aspect can leave the zoom or pan
     * out of range.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        // Constrain zoom and pan whenever the AspectQuotient notifies a change.
        limitZoom();
        limitPan();
    }

}
