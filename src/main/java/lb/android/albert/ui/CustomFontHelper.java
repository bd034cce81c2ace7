/*
 * Loads four typefaces from the app's assets when constructed and applies them to text views on
 * request. Callers choose a face by calling the setter for it, and getGothicLt returns the light
 * face itself. The helper keeps the context it was given for the rest of its life.
 */
package lb.android.albert.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class CustomFontHelper {
	private Context context;
	private Typeface albert = null, gothic_reg = null, gothic_bold = null, gothic_lt = null;
	
	public CustomFontHelper(Context context) {
		this.context = context;
		loadFonts();
	}

	/**
	 * Each face is created only while its field is still null. This runs only from the
	 * constructor, so each helper reads every asset once.
	 */
	private void loadFonts() {
		albert = albert == null ? Typeface.createFromAsset(context.getAssets(), "fonts/AlbertDraft.ttf") : albert;
		gothic_reg = gothic_reg == null ? Typeface.createFromAsset(context.getAssets(), "fonts/TradeGothicLTCom.ttf") : gothic_reg;
		gothic_bold =  gothic_bold == null ? Typeface.createFromAsset(context.getAssets(), "fonts/TradeGothicLTCom-Bold.ttf") : gothic_bold;
		gothic_lt = gothic_lt == null ? Typeface.createFromAsset(context.getAssets(), "fonts/TradeGothicLTCom-Light.ttf") : gothic_lt;
	}
	
	public void setAlbert(TextView target) {
		target.setTypeface(albert);
	}

	public void setGothicLt(TextView target) {

		target.setTypeface(gothic_lt);
	}
	
	public void setGothicBold(TextView ttv) {
		ttv.setTypeface(gothic_bold);
	}
	
	public void setGothicRegular(TextView ttv) {
		ttv.setTypeface(gothic_reg);
	}	
	
	public Typeface getGothicLt() {
		return gothic_lt;
	}
}
