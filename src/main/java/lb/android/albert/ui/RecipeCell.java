/*
 * A recipe cell that shows a title, a cover image and a favourite toggle. Every constructor calls
 * inflate and then init, so a subclass can override inflate to use another layout while init binds
 * the same view ids. Tapping the favourite icon flips the bound recipe's flag, saves it, copies it
 * into MainApp.allRecipes, updates the icon and posts an event on the default EventBus.
 */
package lb.android.albert.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBus;

import lb.android.albert.MainApp;
import lb.android.albert.R;
import lb.android.albert.data.RecipeData;
import lb.android.albert.utils.MessageEvent;

public class RecipeCell extends RelativeLayout {

    public RecipeData data;
    public LBTextView title;
    ImageView favIcon, image;

	public RecipeCell(Context context) {
		super(context);
		inflate();
		init();
	}

	public RecipeCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate();
		init();
	}

	public RecipeCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate();
		init();
	}

	@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
	public RecipeCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		inflate();
		init();
	}

	/**
	 * A hook run before init, so that the child views exist when init looks them up by id.
	 */
	protected void inflate(){
		LayoutInflater.from(getContext()).inflate(R.layout.recipe_cell, this, true);
	}
	
	protected void init() {
		if (!isInEditMode()) {
			this.setGravity(Gravity.CENTER);
			title = (LBTextView)findViewById(R.id.recipeTitle);
			title.setMaxLines(2);
			title.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					MainApp.logw("!!!!!!!!!!!!!!!@@@@@@@@@@@@@@@!!!!!!!!!!!!!@@@@@@@@@@@@@@");
				}
			});
			image = (ImageView)findViewById(R.id.recipeCover);
			favIcon = (ImageView)findViewById(R.id.recFavIcon);
			favIcon.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Taps made before updateData has bound a recipe do nothing.
					if ( data != null ){
						data.isFav = !data.isFav;
						data.save();
						// The detail pager reads MainApp.allRecipes, so its copy takes the change too.
						for (RecipeData r : MainApp.allRecipes)
							if (r.id == data.id) r.isFav = data.isFav;
						favIcon.setImageResource(data.isFav?R.drawable.ic_fav_on:R.drawable.ic_fav_off);
						// Posted last, after the save and the list update. It carries the id and
						// the new flag, so subscribers need no reference to this cell.
						EventBus.getDefault().post(new MessageEvent.RecipeIsFavUpdatedEvent(data.id, data.isFav));
					}
				}
			});
		}
	}

	/**
	 * The placeholder is set first so that a reused cell drops the previous recipe's cover. When
	 * showImage is false, only the placeholder shows.
	 */
	public void updateData(RecipeData newData, boolean showImage){
        data = newData;
        title.setText(data.title);
        favIcon.setImageResource(data.isFav?R.drawable.ic_fav_on:R.drawable.ic_fav_off);
        image.setImageResource(R.drawable.rec_photo_empty_square);
        if ( showImage )
			MainApp.recipeCoverLoader.DisplayImage(data.getSmallCoverUrl(), image, false, R.drawable.rec_photo_empty_square, null, true);
	}
}
