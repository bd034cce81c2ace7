package lb.android.albert.reader;

import android.os.Parcelable;
import android.view.View;

/**
 * Supplies the pages of an {@link LBViewPager}. The pager asks for a page object when it comes
 * near the current page and hands it back for destruction when it moves away from it.
 */
public abstract class LBPagerAdapter {

    /**
     * @return The number of pages.
     */
    public abstract int getCount();

    /**
     * @return true when the given view is the view of the page object returned by
     *         {@link #instantiateItem(View, int)}.
     */
    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * Creates the page at the given position and adds its view to the pager.
     *
     * @param collection The pager.
     * @param position   The page position.
     * @return The object that stands for the page.
     */
    public abstract Object instantiateItem(View collection, int position);

    /**
     * Removes the page at the given position from the pager.
     *
     * @param collection The pager.
     * @param position   The page position.
     * @param object     The object returned for the page by {@link #instantiateItem(View, int)}.
     */
    public abstract void destroyItem(View collection, int position, Object object);

    /**
     * Called before the pager instantiates or destroys pages.
     */
    public abstract void startUpdate(View container);

    /**
     * Called after the pager has instantiated or destroyed pages.
     */
    public abstract void finishUpdate(View container);

    /**
     * @return The adapter's state to keep, or null.
     */
    public abstract Parcelable saveState();

    /**
     * Restores a state returned by {@link #saveState()}.
     */
    public abstract void restoreState(Parcelable state, ClassLoader loader);
}
