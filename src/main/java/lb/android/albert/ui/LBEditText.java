package lb.android.albert.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import lb.android.albert.MainApp;

/**
 * An EditText that reports the back key to a listener while the soft keyboard is showing. It can
 * also stop that key from reaching the default handling.
 */
public class LBEditText extends EditText {
	private OnKeybordHiddenListener mKeybHidListener = null;
	private boolean mConsumePreIme = false;
	
	public interface OnKeybordHiddenListener {
		void onKeyboardHidden();
	}
	
	public LBEditText(Context context) {
		super(context);
	}
	public LBEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public LBEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public LBEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * When consume is true, back key events reach only the listener and never the default
	 * handling. When it is false, the listener runs and the key then goes on as usual.
	 */
	public void setOnKeybordHiddenListener(OnKeybordHiddenListener listener, boolean consume) {
		mKeybHidListener = listener;
		mConsumePreIme = consume;
	}
	
	/**
	 * Override preIme so we can override the behaviour on hiding the soft-keyboard.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
	    //If we hit keyboard "back" event then we call our keyboard hidden callback and optionally consume event.

	    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isEnabled()) {
		    // The listener runs before the consume decision, so it is notified in both modes. A
		    // disabled view skips both.
		    if (mKeybHidListener != null) {
		        mKeybHidListener.onKeyboardHidden();		        
		    }
		    if (mConsumePreIme) {
		    	return true;
		    }
	    }
	    
	    return super.onKeyPreIme(keyCode, event);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed =super.onTouchEvent(event);
		// This is for debugging
		MainApp.logi("event " + event.getActionMasked() + ", consumed " + consumed);
		
		// A disabled view always reports the touch as not handled, whatever the superclass did
		// with it.
		if (isEnabled()) {
			return consumed;
		} else {
			return false;
		}
	}
	
}
