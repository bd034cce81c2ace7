/*
 * A grid cell for one magazine: cover image, state label, download progress bar and an overlay
 * that marks the issue for removal. updateData binds a MagazineData and refreshes every part of
 * the cell from it. updateProgress and toggleRemoveOverlay then change both the views and the
 * bound data, so updateData must be called first.
 */
package lb.android.albert.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lb.android.albert.MainApp;
import lb.android.albert.R;
import lb.android.albert.data.MagazineData;

public class MagazineCell extends RelativeLayout {
	ImageView image;
	TextView stateText;
	ProgressBar progress;
	View removeOverlay;
	public MagazineData data;
	
	public MagazineCell(Context context) {
		super(context);
		init();
	}

	public MagazineCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MagazineCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MagazineCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * Child views are looked up only outside edit mode, so in the layout editor these fields stay
	 * null.
	 */
	protected void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.magazine_cell,this,true);
		if (!isInEditMode()) {
			stateText = (TextView)findViewById(R.id.magState);
			image = (ImageView)findViewById(R.id.magCover);
	        progress = (ProgressBar)findViewById(R.id.magProgress);
	        removeOverlay = findViewById(R.id.removeCover);
		}
	}
	
	public void updateData(MagazineData newData){
        data = newData;
        updateState();
        updateProgress(data.pagesDownloaded);
        MainApp.magCoverLoader.DisplayImage(data.getSmallCoverUrl(), image, false, R.drawable.mag_cover_empty, null);
        removeOverlay.setVisibility( data.isMarkedToRemove ? VISIBLE : INVISIBLE);
	}
	
	public void updateProgress(int pagesDownloaded){
        data.pagesDownloaded = pagesDownloaded;
        int percent;
        // Integer percentage, truncated: 7 of 24 pages gives 700 / 24 = 29. A pageCount of zero
        // throws ArithmeticException here.
        percent = pagesDownloaded * 100 / data.pageCount;
        	progress.setProgress(percent);
        // The downloading flag is cleared before updateState reads the state again, so the label
        // is refreshed after the change.
        if ( pagesDownloaded == data.pageCount )
       		data.isDownloading = false;
        updateState();
	}
	
	public void toggleRemoveOverlay(){
		// The overlay's visibility decides which way the toggle goes, and the data flag is then
		// set to match it.
		if ( removeOverlay.getVisibility() == VISIBLE ){
			removeOverlay.setVisibility(INVISIBLE);
			data.isMarkedToRemove = false;
		} else {
			removeOverlay.setVisibility(VISIBLE);
			data.isMarkedToRemove = true;
		}
	}
	
	private void updateState(){
		// Other states leave the label text unchanged.
		switch(data.getState()){
		case MagazineData.STATE_DEFAULT:
			stateText.setText(R.string.state_default);
			break;
			
		case MagazineData.STATE_DOWNLOADING:
			stateText.setText(R.string.state_downloading);
			break;
			
		case MagazineData.STATE_DOWNLOADED:
			stateText.setText(R.string.state_read);
			break;
		}
	}
}
