/*
 * Shows a multi-page issue as a swipeable pager with a horizontal thumbnail strip below it. Each
 * page has up to three image files in the issue's storage folder, named by a three-digit page
 * number: a "c" thumbnail for the strip, a "b" middle image shown as soon as a page view is built,
 * and an "a" full image decoded on a background thread once the pager settles on a page. The
 * strip, the page-change listener and the receivers share the selected and previous page numbers.
 * When a broadcast reports a new file for this issue, the receivers redraw the matching image.
 */
package lb.android.albert.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import lb.android.albert.MainApp;
import lb.android.albert.MyApp;
import lb.android.albert.R;
import lb.android.albert.data.MagazineData;
import lb.android.albert.reader.LBPagerAdapter;
import lb.android.albert.reader.LBViewPager;
import lb.android.albert.reader.ReaderPage;
import lb.android.shared.utils.IoUtils;

public class ReaderActivity extends BaseActivity
{
	/**
	 * The issue being read; its id, page count and page sub-path drive every file name, the pager
	 * size and which broadcasts are acted on.
	 */
	protected MagazineData flyer;
	protected HorizontalScrollView indexScroller;
	protected LinearLayout index;
	protected NewPagerAdapter bigAdapter;
	protected LBViewPager bigPager;
	/**
	 * Folder holding the page images, built in onCreate from the app storage path and the issue's
	 * page sub-path.
	 */
	protected String issueSubPath;
	private View vlnkaBottom;
	private static final String SCREEN_LABEL = "Read";
	/**
	 * Pads page numbers to three digits for file names, e.g. page 7 with the "b" suffix gives
	 * "p-007-b.jpg".
	 */
	final DecimalFormat df = new DecimalFormat("000");
	/**
	 * True until page 0 is first instantiated; only that first instantiation enables the page's
	 * listener and may start its full-size load.
	 */
	protected boolean loadingFirstPage = true;
	/**
	 * Position the pager last selected; onPageSelected moves the old value into prevPageNumber so
	 * moveIndex can clear that thumbnail's highlight.
	 */
	protected int selectedPageNumber = 0;
	protected int prevPageNumber = 0;
	protected boolean isInFav;
	ActionBar ab;
	
	//----------------------- on create/start/stop methods ----------------------------------------
	
	@Override
	public void onCreate( Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState);
		setContentView( R.layout.activity_reader);
		index = (LinearLayout) findViewById( R.id.readerIndex);
		indexScroller = (HorizontalScrollView) findViewById( R.id.horizontalScrollView1);
		vlnkaBottom = findViewById( R.id.vlnkaBottom);
		
		// Saved state takes priority over the launching intent; with neither, issue id 0 is used.
		int flyerId = 0;
		
		if( savedInstanceState != null)
			flyerId = savedInstanceState.getInt( "flyerid", 0);
		else
		{
			Bundle extras = getIntent().getExtras();
			if( extras != null)
				flyerId = extras.getInt( "flyerid", 0);
		}
		
		flyer = new MagazineData( flyerId);
		// Plain string concatenation, so any path separator must already be part of one of the two
		// strings.
		issueSubPath = MainApp.getStoragePath( getApplicationContext()) + flyer.getPageSubPath();
		bigAdapter = new NewPagerAdapter();
	    
	    bigPager = (LBViewPager) findViewById( R.id.awesomepager);
	    bigPager.setAdapter( bigAdapter);
	    // The listener must be attached before the user swipes, since the selected and previous
	    // page numbers are only kept up to date through it.
	    bigPager.setOnPageChangeListener( pageChangeListener);
	    
		ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled( true);
		ab.setTitle( flyer.title);
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		resumeAllDownloads();
		
		// Rebuilds the thumbnail strip each time the activity becomes visible, so thumbnails
		// downloaded while it was stopped appear.
		buildIndex();		
	}


	@Override
	protected void onStop()
	{
		super.onStop();

		LocalBroadcastManager.getInstance( getApplicationContext()).unregisterReceiver( dwnlReceiver);
		LocalBroadcastManager.getInstance( getApplicationContext()).unregisterReceiver( pagesReceiver);
	}
	
	
	@Override
	protected void onSaveInstanceState( Bundle outState)
	{
		outState.putInt( "flyerid", flyer.id);
		super.onSaveInstanceState( outState);
	}

	
	//-----------------------Fill bottom bar - flyer index--------------------------------------------------
	
	private void buildIndex()
	{
		// onStart runs again after every stop, so the strip is emptied before it is filled.
		index.removeAllViews();
		// add image views
		for( int pg=0; pg<flyer.pageCount; pg++)
		{
			// Each thumbnail starts with the empty placeholder and carries its page number as a
			// tag, so one kind of click handler can jump the pager to that page.
			ImageView view = new ImageView( this);
			view.setImageResource( R.drawable.empty);
			view.setTag( pg);
			view.setOnClickListener( new View.OnClickListener() {				
				@Override
				public void onClick( View v) {
					bigPager.setCurrentItem( (int) v.getTag());
				}
			});
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins( 3, 2, 3, 2);
			index.addView( view, lp);
		}
		
		// Highlights page 0 before any thumbnail is loaded; with both arguments 0 it only selects
		// the first child.
		moveIndex( 0, 0);
		
		// Fill images
		
		Thread thread = new Thread( new Runnable() {			
			@Override
			public void run() {
				for( int pg=0; pg<flyer.pageCount; pg++)
					loadIndexImage( pg);
			}
		});
		thread.start();
	}
	
	
	/**
	 * Decodes the "c" thumbnail for page pg and posts it to the strip child at the same index.
	 * Missing, directory or zero-length files are skipped, leaving the placeholder, and a read
	 * error is only printed. Called from the fill thread in buildIndex and from pagesReceiver.
	 */
	private void loadIndexImage( final int pg)
	{
		final File f = new File( issueSubPath, "p-" + df.format( pg) + "-c.jpg");
		if( f.exists() && !f.isDirectory() && f.length() > 0)
		{
			try
			{
				final Bitmap bmp = IoUtils.loadBitmapFromFile( f);
				final ImageView view = (ImageView) index.getChildAt( pg);
				runOnUiThread( new Runnable() {
					
					@Override
					public void run()
					{
						view.setImageBitmap( bmp);
					}
				});
			}
			catch( IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Moves the selection highlight and scrolls the strip just enough to keep the new page's
	 * neighbour in view. The visible rect is in the strip's own coordinates, so child edges
	 * compare with it directly. Example: if the next thumbnail's right edge is 520 and the visible
	 * right edge is 480, the strip scrolls 40 px right; otherwise, if the previous thumbnail
	 * starts left of the visible area, it scrolls back by that negative gap.
	 */
	protected void moveIndex( int fromPosition, int toPosition)
	{
		// scroll horizontal scroller to selected flyer
		Rect r = new Rect();
		index.getLocalVisibleRect( r);
		
		MainApp.logd( "From " + fromPosition + " to " + toPosition);
		index.getChildAt( fromPosition).setSelected( false);
		index.getChildAt( toPosition).setSelected( true);
		
		// scroller
		if(toPosition + 1 < index.getChildCount() && index.getChildAt( toPosition + 1).getRight() > r.right)
			indexScroller.scrollBy( index.getChildAt( toPosition + 1).getRight() - r.right, 0);
		else if( toPosition > 0 && index.getChildAt( toPosition - 1).getLeft() < r.left)
			indexScroller.scrollBy( index.getChildAt( toPosition - 1).getLeft() - r.left, 0);
	}

	
	/**
	 * Toggles full-screen reading by hiding or showing the action bar and the thumbnail strip
	 * together, keyed on the strip's current visibility; INVISIBLE keeps the strip's space in the
	 * layout.
	 */
	public void changeControls()
	{
		if( indexScroller.getVisibility() == View.VISIBLE)
		{
			ab.hide();
			indexScroller.setVisibility( View.INVISIBLE);
		}
		else
		{
			ab.show();
			indexScroller.setVisibility( View.VISIBLE);
		}
	}

	//-----------------------Show actual pages--------------------------------------------------
	
	protected void showFullSizedPage( final ReaderPage curView)
	{
		// Decodes the page's "a" image on a new thread, then on the UI thread marks the page
		// full-size loaded, clears its placeholder, sets the image and resets the minimum zoom. A
		// null bitmap is handled like a read error, and both put the empty placeholder back.
		Thread thread = new Thread( new Runnable() {				
			@Override
			public void run()
			{
				File f = new File( issueSubPath, "p-" + df.format( curView.pageId) + "-a.jpg");
				try
				{
					final Bitmap bmp = IoUtils.loadBitmapFromFile( f);
					if( bmp == null)
						throw new IOException( "Empty bitmap: " + f);
					
					runOnUiThread( new Runnable() {
						
						@Override
						public void run()
						{
							// Set first so that a later "b" broadcast for this page leaves the
							// full image alone in showMiddleSizedPage.
							curView.fullSizeLoaded = true;
							curView.setBackgroundResource( 0);
							curView.setImage( bmp);
							MainApp.loge( "A size displayed for " + curView.pageId);
							curView.zoomControl.setMinZoom( 0f, 0f);
						}
					});
				}
				catch( IOException e)
				{
					e.printStackTrace();
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							curView.setBackgroundResource( R.drawable.empty);
						}
					});
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Looks up the page view for a pager position; nothing happens if the pager holds no view
	 * there.
	 */
	protected void showMiddleSizedPage( int position, boolean fromDownload)
	{
		ReaderPage page = (ReaderPage) bigPager.getItemOnPosition( position);
		if( page != null) showMiddleSizedPage( page, position, fromDownload);
	}
	
	
	/**
	 * Decodes the "b" image on the calling thread and shows it, unless the full image is already
	 * on the page. A null bitmap leaves the page as it was. For a file that just finished
	 * downloading, the zoom is reset and the view panned by -10000 on both axes.
	 */
	protected void showMiddleSizedPage( final ReaderPage curView, final int position, boolean fromDownload)
	{
		if( !curView.fullSizeLoaded)
		{
			File f = new File( issueSubPath, "p-" + df.format( position) + "-b.jpg");
			try
			{
				final Bitmap bmp = IoUtils.loadBitmapFromFile( f);
				if( bmp != null)
				{
					curView.setBackgroundResource( 0);
					curView.setImageBitmap( bmp);
					curView.fullSizeLoaded = false;
					
					if( fromDownload)
					{
						curView.zoomControl.setMinZoom( 0f, 0f);
						curView.zoomControl.pan( -10000f, -10000f);
					}
					
					MainApp.logd( "B size displayed for " + position);
				}
			}
			catch( IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	//-----------------------Pager Adapter stuff --------------------------------------------------
	
	private class NewPagerAdapter extends LBPagerAdapter
	{
		
		@Override
		public int getCount()
		{
			// One pager item per page of the issue.
			return flyer.pageCount;
		}

		
		@Override
		public boolean isViewFromObject( View view, Object object)
		{
			return view == (ReaderPage) object;
		}

		
		/**
		 * Builds a page view for a position: a click toggles the controls, the placeholder is set,
		 * the "b" image is shown at once if it can be read, and the view is inserted at child
		 * index 0 of the pager.
		 */
		@Override
		public Object instantiateItem( View collection, int position)
		{
			MainApp.logw( "# # Instantiate item " + position);
			ReaderPage curView = new ReaderPage( getApplicationContext(), null, position);

			curView.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick( View v)
				{
					changeControls();
				}
			});
			
			curView.fullSizeLoaded = false;
			curView.setBackgroundColor( 0xFABC);

			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

			curView.setBackgroundResource( R.drawable.empty);
			showMiddleSizedPage( curView, position, false);
			
			
			// Only the first instantiation of page 0 enables its listener here and starts a
			// full-size load when the issue has "p-000-a.jpg"; other pages get both when the pager
			// settles on them.
			if( position == 0 && loadingFirstPage)
			{
				loadingFirstPage = false;
				curView.enableListener();
				
				if( flyer.coverExists( "p-000-a.jpg", MyApp.getAppContext()))
				{
					MainApp.logi( "showing full sized for " + position);
					showFullSizedPage( curView);
				}
			}
			
			
			( (LBViewPager) collection).addView( curView, 0, lp);
			return curView;
		}

		
		@Override
		public void destroyItem( View collection, int position, Object view)
		{
			((LBViewPager) collection).removeView( (View) view);
		}


		@Override
		public void startUpdate( View container) {
		}


		@Override
		public void finishUpdate( View container) {
		}


		/**
		 * No adapter state is kept; every page is built again from its files when instantiated.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}


		@Override
		public void restoreState( Parcelable state, ClassLoader loader) {
		}


		
	}
	
	
	//-----------------------Pager change Listener--------------------------------------------------
	
	protected LBViewPager.OnPageChangeListener pageChangeListener = new LBViewPager.OnPageChangeListener()
	{
		// Relies on onPageSelected having already updated the page numbers: on settling it enables
		// the current page's listener, moves the highlight from the previous to the selected
		// thumbnail, and loads the full image if the page lacks it.
		@Override
		public void onPageScrollStateChanged( int state)
		{
			// scrolling finished, pager is idle
			if( state == LBViewPager.SCROLL_STATE_IDLE)
			{
				final ReaderPage curView = (ReaderPage) bigPager.getCurrentItem();
				curView.enableListener();

				moveIndex( prevPageNumber, selectedPageNumber);
				if( !curView.fullSizeLoaded)
					showFullSizedPage( curView);
			}
		}

		
		@Override
		public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels) {
		}

		
		// Disables the listener of the page being left and shifts the selection into
		// prevPageNumber; the strip highlight moves only once scrolling settles.
		@Override
		public void onPageSelected( int position)
		{
			// The page being left is looked up by its position, as the pager's children are not
			// in page order.
			ReaderPage prevView = (ReaderPage) bigPager.getItemOnPosition( selectedPageNumber);
			if( prevView != null)
				prevView.disableListener();
			
			prevPageNumber = selectedPageNumber;
			selectedPageNumber = position;
		}
	};
	
	//----------------------Download stuff ----------------------------------------------
	
	protected BroadcastReceiver dwnlReceiver = new BroadcastReceiver()
	{
		// The broadcast's pageNum is zero-based, so one is added to get a count. Example: pageNum
		// 11 on a 12-page issue gives 12 pages downloaded and clears isDownloading. Broadcasts for
		// other issues are ignored.
		@Override
		public void onReceive( Context context, Intent intent)
		{
			Bundle extras = intent.getExtras();
			int issueId = extras.getInt( "issueId");
			int pageNum = extras.getInt( "pageNum") + 1;
			
			MainApp.logi( "Receiver - broadcast received. IssueId=" + issueId + ", pages=" + pageNum);
			if( flyer.id == issueId)
			{
				flyer.isDownloading = pageNum < flyer.pageCount;
				flyer.pagesDownloaded = pageNum;
			}
		}
	};
	
	
	/**
	 * Routes a downloaded page file by its version: "c" refreshes the thumbnail, "b" the middle
	 * image if the pager holds that page, and "a" the full image only when it is the selected
	 * page.
	 */
	protected BroadcastReceiver pagesReceiver = new BroadcastReceiver()
	{
		
		@Override
		public void onReceive( Context context, Intent intent)
		{
			Bundle extras = intent.getExtras();
			int issueId = extras.getInt( "issueId");
			int pageId  = extras.getInt( "pageId");
			String pageVersion = extras.getString( "pageVersion");
			
			MainApp.logi( "Pages Receiver - broadcast received. IssueId=" + issueId + ", pages=" + pageId + " pageVersion=" + pageVersion);
			if( flyer.id == issueId)
			{
				if( pageVersion.equals( "c"))
					loadIndexImage( pageId);
				else if( pageVersion.equals( "b"))
					showMiddleSizedPage( pageId, true);
				else if( pageVersion.equals( "a") && pageId == selectedPageNumber)
					showFullSizedPage( (ReaderPage) bigPager.getCurrentItem());					
			}
		}
	};
}
