package lb.android.albert.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Pager for the reader: shows one page at a time and moves to the next or previous page on a
 * horizontal swipe, without animation. The adapter keeps the current page and its neighbours
 * instantiated; the current page fills the pager and the neighbours are laid out just outside it.
 * The pages get the touches first (their zoom listeners pan and zoom), and a swipe turns the page
 * only when the current {@link ReaderPage} lets its parent react.
 */
public class LBViewPager extends ViewGroup {

    /**
     * Receives the page changes of the pager.
     */
    public interface OnPageChangeListener {

        /**
         * @param state 0 when the pager has come to rest on a page.
         */
        void onPageScrollStateChanged(int state);

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        /**
         * @param position The new current page.
         */
        void onPageSelected(int position);
    }

    /**
     * The state reported to {@link OnPageChangeListener#onPageScrollStateChanged(int)} after a
     * move.
     */
    public static final int SCROLL_STATE_IDLE = 0;

    /**
     * An instantiated page: the object the adapter returned and its position.
     */
    private static class ItemInfo {
        Object object;
        int position;
    }

    private final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
    private LBPagerAdapter mAdapter;
    private int mCurItem = 0;
    private OnPageChangeListener mOnPageChangeListener;

    /**
     * Horizontal distance a finger has to travel for a swipe.
     */
    private final int mSwipeSlop;
    private float mDownX;
    private float mDownY;
    /**
     * True when a second finger went down during the gesture, which makes it a pinch.
     */
    private boolean mMultiTouch;

    public LBViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSwipeSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }

    /**
     * Sets the adapter and shows its first page.
     */
    public void setAdapter(LBPagerAdapter adapter) {
        mAdapter = adapter;
        mCurItem = 0;
        populate();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    /**
     * Moves to the given page, clamped into the pages of the adapter. After the move the listener
     * gets onPageSelected and then onPageScrollStateChanged(0); a move to the current page does
     * nothing.
     */
    public void setCurrentItem(int item) {
        // Example with 5 pages: 7 becomes 4 and -2 becomes 0. With no pages the result is 0.
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        if (item == mCurItem) {
            return;
        }
        mCurItem = item;
        populate();
        // The pages keep their views but change places.
        requestLayout();

        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(item);
            // Always after onPageSelected, and only when the page really changed.
            mOnPageChangeListener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
        }
    }

    /**
     * @return The object of the current page as the adapter returned it, or null when there is
     *         none.
     */
    public Object getCurrentItem() {
        return getItemOnPosition(mCurItem);
    }

    /**
     * @return The object of the page at the position, or null when that page is not instantiated.
     */
    public Object getItemOnPosition(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) {
                return ii.object;
            }
        }
        return null;
    }

    /**
     * Has the adapter destroy the pages away from the current one and instantiate the current
     * page and its neighbours that are missing.
     */
    private void populate() {
        // Example with 5 pages: current page 0 keeps pages 0 and 1, current 4 keeps 3 and 4,
        // current 2 keeps 1 to 3.
        int first = Math.max(0, mCurItem - 1);
        int last = Math.min(mAdapter.getCount() - 1, mCurItem + 1);

        mAdapter.startUpdate(this);
        // Pages outside the window are destroyed before new ones are made; removal goes through
        // the iterator because the list is walked at the same time.
        for (Iterator<ItemInfo> it = mItems.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            if (ii.position < first || ii.position > last) {
                mAdapter.destroyItem(this, ii.position, ii.object);
                it.remove();
            }
        }
        for (int position = first; position <= last; position++) {
            if (getItemOnPosition(position) == null) {
                ItemInfo ii = new ItemInfo();
                ii.position = position;
                ii.object = mAdapter.instantiateItem(this, position);
                mItems.add(ii);
            }
        }
        mAdapter.finishUpdate(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent allows, as the pager has no content size of its own; with
        // an unspecified spec the size is 0.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        // Every page is as large as the pager.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            for (ItemInfo ii : mItems) {
                if (mAdapter.isViewFromObject(child, ii.object)) {
                    // The current page fills the pager, the previous one lies to its left and the
                    // next one to its right, outside the visible area.
                    int left = (ii.position - mCurItem) * width;
                    child.layout(left, 0, left + width, height);
                    break;
                }
            }
        }
    }

    /**
     * Only watches the gesture while the page handles it, and takes it over (the page gets a
     * cancel) on the final up when the gesture turned the page.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackSwipe(ev);
    }

    /**
     * Reached when no page took the gesture, for example a page whose zoom listener is disabled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackSwipe(ev);
        // Claims the gesture from its down, since a view that refuses the down gets none of its
        // later events.
        return true;
    }

    /**
     * Follows one gesture. On its final up, a one-finger swipe that went farther horizontally
     * than the slop and than vertically moves to the next page (finger moved left) or the
     * previous one (finger moved right), but only when the current page lets its parent react.
     *
     * @return true when the page was turned.
     */
    private boolean trackSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // Every gesture starts afresh, so an earlier pinch does not block the next swipe.
                mMultiTouch = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mMultiTouch = true;
                break;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                // Example with a slop of 24 px: dx -120 and dy 30 turns to the next page; dx 20 or
                // dy 150 does not.
                if (!mMultiTouch && Math.abs(dx) > mSwipeSlop && Math.abs(dx) > Math.abs(dy)
                        && currentPageLetsParentReact()) {
                    // At the first or last page the clamp keeps the page, yet the gesture still
                    // counts as turned.
                    setCurrentItem(dx < 0 ? mCurItem + 1 : mCurItem - 1);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * @return true when the current page is at its horizontal edge and not busy with a gesture of
     *         its own.
     */
    private boolean currentPageLetsParentReact() {
        // The adapter's page objects must be ReaderPage instances; a missing current page blocks
        // the swipe.
        ReaderPage page = (ReaderPage) getCurrentItem();
        return page != null && page.parentCanReact();
    }
}
