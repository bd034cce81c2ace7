package lb.android.albert.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Horizontal strip with one tab per page of a ViewPager, titled by the adapter's page titles.
 * A tap on a tab selects its page; the tab of the current page is marked with a bold title and a
 * grey background. Page changes of the pager are passed on to the listener set with
 * setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/** Background of the marked tab; grey with some transparency so it shows on light and dark. */
	private static final int SELECTED_BACKGROUND = 0x55888888;

	LinearLayout tabStrip;
	ViewPager viewPager;
	ViewPager.OnPageChangeListener pageChangeListener;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		// Lets the tabs fill the whole width when they are narrower than the strip.
		setFillViewport(true);

		tabStrip = new LinearLayout(context);
		tabStrip.setOrientation(LinearLayout.HORIZONTAL);
		// The strip is the scroll view's single child, as HorizontalScrollView allows only one.
		addView(tabStrip, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The listener receives every page change of the pager given to setViewPager.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	/**
	 * Builds one tab per page of the pager's adapter, so the adapter must be set on the pager
	 * first, and starts following the pager's page changes.
	 */
	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		tabStrip.removeAllViews();

		// Marks the tab before the outside listener hears of the selection, so it sees the strip
		// up to date.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (pageChangeListener != null)
					pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageSelected(int position) {
				markSelected(position);
				if (pageChangeListener != null)
					pageChangeListener.onPageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (pageChangeListener != null)
					pageChangeListener.onPageScrollStateChanged(state);
			}
		});

		PagerAdapter adapter = viewPager.getAdapter();
		// 16 dp in pixels; at a density of 2.0 that is 32 px sideways and 16 px above and below.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine(true);
			tab.setPadding(padding, padding / 2, padding, padding / 2);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Tabs are added in page order, so a tab's index in the strip is its page.
					SlidingTabLayout.this.viewPager.setCurrentItem(tabStrip.indexOfChild(view));
				}
			});
			// Equal weights share any spare width among the tabs.
			tabStrip.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		}

		// Marks the current page at once, because the pager reports no selection until the page
		// changes.
		markSelected(viewPager.getCurrentItem());
	}

	/**
	 * Marks the tab at position and unmarks the others, then scrolls the marked tab into the
	 * middle of the strip where possible.
	 */
	private void markSelected(int position) {
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			TextView tab = (TextView) tabStrip.getChildAt(i);
			boolean selected = i == position;
			tab.setSelected(selected);
			tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
			tab.setBackgroundColor(selected ? SELECTED_BACKGROUND : Color.TRANSPARENT);
		}

		// Null when no tab has this position; then nothing scrolls.
		View selectedTab = tabStrip.getChildAt(position);
		// Example: a strip 1000 px wide and a tab at 1200 that is 200 wide scrolls to 800,
		// centring it; the scroll view keeps the offset within its range.
		if (selectedTab != null)
			smoothScrollTo(selectedTab.getLeft() - (getWidth() - selectedTab.getWidth()) / 2, 0);
	}
}
