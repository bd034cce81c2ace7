/*
 * A text view that takes its typeface from a custom "font" layout attribute and holds a checked
 * state that drawable selectors can see. All instances share one static font helper. The first
 * instance built outside the layout editor creates it, and later instances reuse its typefaces.
 */
package lb.android.albert.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;

import lb.android.albert.R;
import lb.android.shared.utils.EllipsizingTextView;

public class LBTextView extends EllipsizingTextView implements Checkable {
	public static CustomFontHelper customFont;
    private boolean mChecked;
    private static final int[] CheckedStateSet = { android.R.attr.state_checked };

	public LBTextView(Context context){
    	this(context, null);
	}
	public LBTextView(Context context, AttributeSet attrs){
    	this(context, attrs, 0);
	}
	@SuppressLint("DefaultLocale")
	public LBTextView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    if(!isInEditMode()){
		    TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.LbTextView, defStyle, 0);

			// The application context is used because this static helper keeps its context and
			// outlives any single screen.
			if ( customFont == null ) customFont = new CustomFontHelper(getContext().getApplicationContext());
			
			String font = attributes.getString(R.styleable.LbTextView_font);
			
			setFont(font);

		    attributes.recycle();
	    }
	}
	
    public void setChecked(boolean checked) {
        mChecked = checked;
        refreshDrawableState();
    }
    
    /**
     * Matching ignores case, so "Albert" selects the albert face. A null name leaves the current
     * typeface as it is, and an unknown name only prints a stack trace. This needs customFont to
     * be set, which the constructor does outside edit mode.
     */
    public void setFont(String font){
		if(font != null){
			font = font.toLowerCase();
			if(font.equals("gothic_bold")) {
				customFont.setGothicBold(this);
			} else if(font.equals("gothic_lt")) {
				customFont.setGothicLt(this);
			} else if(font.equals("albert")) {
				customFont.setAlbert(this);
			} else if(font.equals("gothic_roman")) {
				customFont.setGothicRegular(this);
			} else {
				Exception e = new Exception("Unknown font set for LBTextView");
				e.printStackTrace();
			}
		}
    }
    
    public boolean isChecked() {
        return mChecked;
    }
    
    public void toggle() {
        setChecked(!mChecked);
    }
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks the parent for one extra slot, so that merging the single checked state fits into
        // the array it returns.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked())
            mergeDrawableStates(drawableState, CheckedStateSet);
        return drawableState;
    }
}
