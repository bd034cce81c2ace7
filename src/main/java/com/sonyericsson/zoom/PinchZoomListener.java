/*
 * Turns raw touch events on a view into pan and pinch-zoom calls on a BasicZoomControl, and passes
 * each fully handled event to a GestureDetector for tap handling. onTouch keeps a Mode: a second
 * finger more than 10 px away switches to ZOOM and records the start zoom and midpoint, while
 * single-finger moves go from UNDEFINED to PAN and then pan by the finger's movement as a share of
 * the view size. lockEvent records whether the current gesture has really zoomed or panned, and
 * isLocked exposes it. setZoomControl must be called before touches arrive, because zoom, pan and
 * double-tap dereference the control.
 */
package com.sonyericsson.zoom;

import android.content.Context;
import android.graphics.PointF;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class PinchZoomListener implements View.OnTouchListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
	
	/**
	 * Share of each view dimension, from each edge, inside which a double tap snaps to that edge
	 * when the magnet is on.
	 */
	private static final float MAGNET_SCALE = 0.2f;
	/**
	 * Distance in pixels from the down point that a move must exceed before a non-moving pan is
	 * consumed.
	 */
	private final int mScaledTouchSlop;
	private BasicZoomControl mZoomControl;

	private boolean enabled = true;
	/**
	 * Finger spacing at pointer-down, used as the divisor when scaling.
	 */
	private float oldDist = 0;
	private PointF mid = new PointF();
	/**
	 * Zoom level when the pinch began; each move scales from it rather than from the previous
	 * move.
	 */
	private float startZoom = 0;
	private GestureDetector detector;
	/**
	 * Cached on each fully handled event, because onDoubleTap receives no view.
	 */
	private float viewWidth, viewHeight;
	
	public static enum Mode {
		UNDEFINED,
		PAN,
		ZOOM

	}
	public Mode mMode;
	
	/**
	 * Last position for per-move deltas, and the down position for the slop check.
	 */
	private float mX,mY,mDownX,mDownY;
	
	public PinchZoomListener(Context context) {
		mMode = Mode.UNDEFINED;
		mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		detector = new GestureDetector(context,this);
	}
	
	public void setZoomControl( BasicZoomControl zoomControl) {
		mZoomControl = zoomControl;
	}
	
	public BasicZoomControl getZoomControl() {
		return mZoomControl;
	}
	
	private View.OnClickListener clickListener = null;
	private GestureDetector.OnDoubleTapListener dblTapListener = null;

	public void setClickListener( View.OnClickListener _clickListener ) {
		clickListener = _clickListener;
	}
	
	public void setDoubleTapListener( GestureDetector.OnDoubleTapListener _dblListener ) {
		dblTapListener = _dblListener;
	}
	
	private boolean lockEvent = false;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!enabled) return false;
		
	    final int action = event.getAction();

	    float x = event.getX();
		float y = event.getY();


		// Masking drops the pointer index so multi-touch actions match their base constants.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x; mDownY = y;
			mX = x;mY = y;
			break;
		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture; the next move with a remaining finger only switches
		// to PAN.
		case MotionEvent.ACTION_POINTER_UP:
			lockEvent = false;
			mMode = Mode.UNDEFINED;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Spacing of 10 px or less is ignored, which keeps oldDist from being a near-zero
			// divisor.
			if (oldDist > 10f) {
				midPoint(mid, event);
				mMode = Mode.ZOOM;
				startZoom = mZoomControl.getZoomState().getZoom();
			}
			lockEvent = true;
			break;
		case MotionEvent.ACTION_MOVE:
			Log.d("LOSTBYTES", "Z: mY=" + mY + ", y=" + y + ", height=" + v.getHeight());
			// Movement as a share of the view, e.g. 50 px on a 500 px wide view gives 0.1.
			float dx = (x - mX) / v.getWidth();
			float dy = (y - mY) / v.getHeight();

			if ((mMode == Mode.ZOOM)) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					// With startZoom 2 and spacing going from 100 to 150 px, scale is 3; zoom then
					// clamps it to the 1 to 16 range.
					float scale = startZoom * newDist / oldDist;
					mZoomControl.zoom(scale, mid.x / v.getWidth(), mid.y / v.getHeight());
					lockEvent = true;
				}
			} else {
				if (mMode == Mode.PAN) {
					// Negated so the pan position moves opposite to the finger.
					mZoomControl.pan(-dx, -dy);
					if (mZoomControl.didMove()) {
						lockEvent = true;
					} else if ( !lockEvent ) {
					    float scrollX = mDownX - x;
					    float scrollY = mDownY - y;
					    float dist = (float) Math.sqrt(scrollX * scrollX + scrollY * scrollY);
				
					    // movement below the touch slop is not consumed
					    if (!(dist >= mScaledTouchSlop )) {
					    	// The position is still updated so the next delta is incremental;
					    	// returning early also skips the gesture detector.
					    	mX = x; mY = y;
						    return false;
					    }
					    mMode = Mode.PAN;
					}
				} else {
					// The first move only enters PAN; panning starts with the next move.
					mMode = Mode.PAN;
				}
			}
			
			mX = x; mY = y;
			break;
		// Any other action, such as a cancel, resets mode and lock.
		default:
			mMode = Mode.UNDEFINED;
			lockEvent = false;
			break;
		}
		
		viewWidth = v.getWidth();
		viewHeight = v.getHeight();
		// Fed last, after the custom handling; returning true consumes the event.
		detector.onTouchEvent(event);
		return true;
	}
	
	public void enable() {
		lockEvent = false;
		enabled = true;
	}
	
	public void disable() {
		lockEvent = false;
		enabled = false;		
	}
	
	public boolean isLocked() {
		return lockEvent;
	}
	
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
     }
    
    /**
     * Writes into the given point to avoid allocating; only pointers 0 and 1 are used.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
     }

	/////////////////// GESTURE LISTENER /////////////////////////////
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/////////////////// DOUBLE TAP //////////////////////


	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// Without an external listener, the tap toggles zoom itself; with one, that listener gets
		// a null event.
		if ( dblTapListener == null ) {
		    float x = e.getX();
			float y = e.getY();
			Log.i("LOSTBYTES", "dlbTap " + x + "," + y + " - " + viewWidth + "x" + viewHeight );
			if (useMagnet) {
				// snap taps near the borders to the border itself
				final int magnet_width = (int) (viewWidth*MAGNET_SCALE);
				final int magnet_height = (int) (viewHeight*MAGNET_SCALE);
				Log.d("LOSTBYTES", "magnet: " + magnet_width + "x" + magnet_height);
				// With width 500 the band is 100 px, so x 80 becomes 0 and x 450 becomes 500.
				if (x < magnet_width) x = 0f;
				else if (x > viewWidth - magnet_width) x = viewWidth;
				if (y < magnet_height) y = 0f;
				else if (y > viewHeight - magnet_height) y = viewHeight;
			}

			// Converted to view proportions; resetZoom switches between zoom 1 and the size-aspect
			// zoom.
			mZoomControl.resetZoom(x/viewWidth, y/viewHeight);
		} else {
			dblTapListener.onDoubleTap(null);
		}
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Reached only when the detector decides no double tap follows; the listener gets a null
		// view.
		if ( clickListener != null )
			clickListener.onClick(null);
		return false;
	}
	
	private boolean useMagnet = false;
	public void useMagnet(boolean use) {
		useMagnet = use;	
	}
	
	
}
