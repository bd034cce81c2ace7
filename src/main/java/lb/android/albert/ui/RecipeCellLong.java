/*
 * A recipe cell that changes only the inflated layout, to recipe_cell_long. The base constructors
 * call the overridden inflate, and the inherited init then binds the views by id.
 */
package lb.android.albert.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;

import lb.android.albert.R;
import lb.android.albert.data.RecipeData;

public class RecipeCellLong extends RecipeCell {

    public RecipeData data;
    LBTextView title;
    CheckBox favIcon;
    ImageView image;

	public RecipeCellLong(Context context) {
		super(context);
	}

	public RecipeCellLong(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecipeCellLong(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
	public RecipeCellLong(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * Runs from the base constructor before this class's own constructor body, so it relies only
	 * on getContext() and the layout resource.
	 */
	@Override
	protected void inflate() {
		LayoutInflater.from(getContext()).inflate(R.layout.recipe_cell_long,this,true);
	}
}
