/*
 * A zoomable page image wired to a CustomZoomControl and a PinchZoomListener. The listener turns
 * touches into zoom and pan on the control, and the view draws from the control's zoom state. The
 * listener starts disabled, so gestures do nothing until enableListener is called. onLayout refits
 * the zoom when the page turns between landscape and portrait. parentCanReact tells a container it
 * may take the gesture only when the image is at an edge and the listener is not locked.
 */
package lb.android.albert.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.sonyericsson.zoom.ImageZoomView;
import com.sonyericsson.zoom.PinchZoomListener;

public class ReaderPage extends ImageZoomView {
    public boolean fullSizeLoaded = false;
    public CustomZoomControl zoomControl;
    protected PinchZoomListener zoomListener;
    private boolean isLandscape = false;
    public int pageId = 0;

    public ReaderPage(Context context, AttributeSet attrs, int pageId) {
        super(context, attrs);
        this.pageId = pageId;
        zoomControl = new CustomZoomControl();
        zoomListener = new PinchZoomListener(context.getApplicationContext());
        zoomListener.setZoomControl(zoomControl);

        zoomListener.useMagnet(true);

        // Stays off until enableListener is called.
        zoomListener.disable();

        // Connect the ImageZoomView to the zoom and pan state
        setZoomState(zoomControl.getZoomState());

        // Connect the listener to intercept touch events.
        setOnTouchListener(zoomListener);
        // The state starts centred (pan 0.5, 0.5) at zoom 1, and observers are notified so the
        // view draws with it.
        zoomControl.setAspectQuotient(getAspectQuotient());
        zoomControl.getZoomState().setPanX(0.5f);
        zoomControl.getZoomState().setPanY(0.5f);
        zoomControl.getZoomState().setZoom(1f);
        zoomControl.getZoomState().notifyObservers();
    }

    public void setImageBitmap(Bitmap bm) {
        setImage(bm);
    }

    public void setImageResource(int res) {
        setImage(BitmapFactory.decodeResource(getContext().getResources(), res));
    }

    public void enableListener() {
        zoomListener.enable();
    }

    public void disableListener() {
        zoomListener.disable();
    }

    public boolean parentCanReact() {
        Log.d("READERAPP", "Edge = " + zoomControl.atTheEdge() + " Locked = " + zoomListener.isLocked());
        return zoomControl.atTheEdge() && !zoomListener.isLocked();
    }

    /**
     * The view's touch listener is the zoom listener, so clicks are delivered through it rather
     * than the view's own click handling.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        zoomListener.setClickListener(l);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Read before super.onLayout, so they are the values from before this layout.
        float zoom = zoomControl.getZoomState().getZoom();
        float min_zoom = zoomControl.getMinZoom();
        super.onLayout(changed, left, top, right, bottom);
        // Counted as landscape only when wider than tall, so a square page is portrait.
        boolean isLand = right - left > bottom - top;
        if (isLand != isLandscape){
            if (isLand) {
                // The -10000 pans reach far beyond any limit, and limitPan clamps them to the
                // nearest allowed edge.
                if (zoom < zoomControl.getMinZoom())
                    zoomControl.pan(-10000, -10000);
            } else if (zoom <= min_zoom) {
                // At or below the least zoom, resetZoom moves to the least zoom, or from exactly
                // the least zoom to the image's size aspect.
                zoomControl.resetZoom(0, 0);
                zoomControl.pan(-10000, -10000);

            }
            isLandscape = isLand;
        } else if (changed && zoom <= min_zoom) {
            // A page at the least zoom keeps it when its size changes (first layout, bars hidden).
            zoomControl.setMinZoom(0, 0);
        }
    }
}
