package lb.android.albert.reader;

import android.graphics.PointF;

import com.sonyericsson.zoom.BasicZoomControl;

import lb.android.albert.MainApp;

/**
 * Zoom control whose lower zoom limit depends on the orientation of the image.
 */
public class CustomZoomControl extends BasicZoomControl {

    /**
     *
     * Keeps the zoom level between the minimum zoom and 16.
     */
    @Override
    protected void limitZoom() {
        float min_zoom = getMinZoom();
        if (mState.getZoom() < min_zoom) {
            mState.setZoom(min_zoom); // Stop from zooming out to much
        } else if (mState.getZoom() > MAX_ZOOM) {
            mState.setZoom(MAX_ZOOM); // Stop from zooming in to much
        }
    }

    /**
     *
     * Calculates whether the image is positioned inside the area it's allowed
     * to and moves it back inside if not.
     */
    @Override
    protected void limitPan() {
        // Pan is in image-relative units with 0.5 as the center, so the allowed range is symmetric
        // around 0.5.
        float aspectQuotient = mAspectQuotient.get();
        // Current zoom
        float zoomX = mState.getZoomX(aspectQuotient);
        float zoomY = mState.getZoomY(aspectQuotient);
        // Current min/max pan
        float panMinX = 0.5f - getMaxPanDelta(zoomX);
        float panMaxX = 0.5f + getMaxPanDelta(zoomX);
        float panMinY = 0.5f - getMaxPanDelta(zoomY);
        float panMaxY = 0.5f + getMaxPanDelta(zoomY);

        // Reset pan point if outside limits
        if (mState.getPanX() < panMinX) {
            mState.setPanX(panMinX);
        }
        if (mState.getPanX() > panMaxX) {
            mState.setPanX(panMaxX);
        }
        if (mState.getPanY() < panMinY) {
            mState.setPanY(panMinY);
        }
        if (mState.getPanY() > panMaxY) {
            mState.setPanY(panMaxY);
        }
    }

    /**
     * Resets zoom
     * if zoom != min_zoom -> zoom = min_zoom
     * if zoom == min_zoom -> zoom = size aspect of the image
     *
     * @param dx
     * @param dy
     */
    @Override
    public void resetZoom(float dx, float dy) {
        float aspectQuotient = mAspectQuotient.get();
        PointF realZoom = mAspectQuotient.getSizeAspect();
        float zoom;
        // Landscape images compare their Y zoom and others their X zoom against the minimum, since
        // that axis sets the fit.
        if (mAspectQuotient.isLandscape())
            zoom = mState.getZoomY(aspectQuotient);
        else
            zoom = mState.getZoomX(aspectQuotient);
        float min_zoom = getMinZoom();
        // Toggles: anything other than the minimum goes to the minimum, the minimum goes to the
        // image's size aspect.
        if (zoom != min_zoom)
            zoom(min_zoom, dx, dy);
        else
            zoom(mAspectQuotient.isLandscape() ? realZoom.y : realZoom.x, dx, dy);

    }

    public void setMinZoom(float dx, float dy) {
        zoom(getMinZoom(), dx, dy);
    }


    /**
     * Returns 1 for non-landscape images; for landscape ones the inverse of the aspect quotient,
     * so a quotient of 2 gives 0.5.
     */
    public float getMinZoom() {
        float min_zoom = 1;
        if (mAspectQuotient.isLandscape()) {
            float aspectQuotient = mAspectQuotient.get();
            min_zoom = 1 / aspectQuotient;
            MainApp.logv("asp=" + aspectQuotient + ", min_zoom=" + min_zoom);
        }
        return min_zoom;
    }
}
