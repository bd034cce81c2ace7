/*
 * Tests the flyer screens: opening an item's detail from the flyers tab, adding it to a shopping
 * list through the embedded list picker, keeping the picker across a recreation, and switching
 * lists with the accordion headers and store tabs. The main activity comes from
 * RecipesTest.startMain. The flyer data counts as loaded once a flyers refresh time is stored.
 * Stored lists are read back through ShoppingTest helpers.
 */
package lb.android.albert.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import lb.android.albert.AppTest;
import lb.android.albert.R;
import lb.android.albert.data.ShoppingList;
import lb.android.albert.utils.Prefs;

public class FlyerDetailTest extends AppTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void flyerItemOpensItsDetailAndIsAddedToAShoppingList() throws Exception {
        ActivityController<MainActivity> mc = RecipesTest.startMain();
        MainActivity main = mc.get();
        // A saved list with one item, so the picker has an existing row and the appended items can
        // be checked in order.
        ShoppingList kept = new ShoppingList();
        kept.name = "Týden";
        kept.addItems(new String[]{"chléb"});
        kept.save();
        assertTrue(waitFor(() -> Prefs.getLastRefresh("flyers", main) > 0));
        View page = LoadingTest.page(main, MainActivity.TAB_FLYERS).getView();
        ListView hyper = (ListView) page.findViewById(R.id.hyperList);
        // Waits for 3 adapter rows and for more than one row to be laid out, so position 1 can be
        // clicked.
        assertTrue(waitFor(() -> hyper.getCount() == 3 && hyper.getChildCount() > 1));
        shadowOf(hyper).performItemClick(1);
        Intent open = shadowOf(main).getNextStartedActivity();
        // Tapping the second row starts the detail activity with flyerId "h2" in the intent.
        assertEquals("h2", open.getStringExtra("flyerId"));
        // Pauses and stops the main activity as if the detail screen covered it.
        mc.pause().stop();

        // The detail activity is built from the captured intent, so it gets the same extra.
        ActivityController<FlyerDetailActivity> dc = Robolectric.buildActivity(FlyerDetailActivity.class, open).setup();
        FlyerDetailActivity detail = dc.get();
        Fragment fr = detail.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        View v = fr.getView();
        // The price is shown as whole units and cents in separate views (24 and 90), next to the
        // old price 34.90.
        assertEquals("Banány 1 kg|Dovoz z Kostariky|24|90|34.90", RecipesTest.text(v, R.id.flyerTitle) + "|"
                + RecipesTest.text(v, R.id.flyerDescr) + "|" + RecipesTest.text(v, R.id.price) + "|"
                + RecipesTest.text(v, R.id.priceCents) + "|" + RecipesTest.text(v, R.id.oldPrice));
        ImageView image = (ImageView) v.findViewById(R.id.flyerImage);
        // The image loads asynchronously; the test waits for a bitmap that is 160 px wide.
        assertTrue(waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 160));

        v.findViewById(R.id.btnAddToList).performClick();
        settle(100);
        View picker = fr.getChildFragmentManager().findFragmentById(R.id.frameShopList).getView();
        // The add button opens the list picker as a child fragment in frameShopList, with the
        // adding hint showing.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.addingHint).getVisibility());
        ListView lists = (ListView) picker.findViewById(R.id.shopList);
        // While adding, rows have no long-click handler, so a list can't be deleted from here.
        assertNull(lists.getOnItemLongClickListener()); // no delete state while adding
        picker.findViewById(R.id.btnAddNewList).performClick(); // a new list is made but not opened
        assertNull(shadowOf(detail).getNextStartedActivity());
        // The new list is added to the picker's rows, 2 in all, without opening a new screen.
        assertTrue(waitFor(() -> lists.getChildCount() == 2));
        // Row 0 is the kept list; tapping it adds the item, shows the toast and closes the picker.
        shadowOf(lists).performItemClick(0);
        settle(100);
        assertEquals(detail.getString(R.string.added_toast), ShadowToast.getTextOfLatestToast());
        assertNull(fr.getChildFragmentManager().findFragmentById(R.id.frameShopList));
        assertNull(shadowOf(detail).getNextStartedActivity());
        // Items are joined with a trailing comma each: the original "chléb," followed by "Banány 1
        // kg,".
        assertEquals("chléb,Banány 1 kg,", ShoppingTest.items(ShoppingTest.stored(kept.listId)));

        // the screen is made anew (a rotation) while the lists are open
        fr.getView().findViewById(R.id.btnAddToList).performClick();
        settle(100);
        // After recreate, the fragment and its child picker are looked up again in the new
        // activity; the picker was restored.
        fr = dc.recreate().get().getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        Fragment restored = fr.getChildFragmentManager().findFragmentById(R.id.frameShopList);
        ListView again = (ListView) restored.getView().findViewById(R.id.shopList);
        assertTrue(waitFor(() -> again.getChildCount() == 2));
        shadowOf(again).performItemClick(0);
        settle(100);
        assertNull(fr.getChildFragmentManager().findFragmentById(R.id.frameShopList));
        // A second add appends the same item again instead of merging duplicates.
        assertEquals("chléb,Banány 1 kg,Banány 1 kg,", ShoppingTest.items(ShoppingTest.stored(kept.listId)));
    }

    @Test
    public void accordionHeadersAndStoreTabsSwitchTheLists() throws Exception {
        ActivityController<MainActivity> mc = RecipesTest.startMain();
        assertTrue(waitFor(() -> Prefs.getLastRefresh("flyers", mc.get()) > 0));
        View page = LoadingTest.page(mc.get(), MainActivity.TAB_FLYERS).getView();
        // The header only appears once the flyer categories are in.
        assertTrue(waitFor(() -> page.findViewById(R.id.hyperCatAcc).getVisibility() == View.VISIBLE));
        page.findViewById(R.id.hyperCatAcc).performClick();
        // Visibility constants: VISIBLE is 0, INVISIBLE is 4 and GONE is 8. The first header tap
        // hides the item list and shows the category list.
        assertEquals("8|0", vis(page, R.id.hyperList, R.id.hyperCatList));
        page.findViewById(R.id.hyperCatAcc).performClick();
        // A second tap on the same header collapses its section too, so both are gone.
        assertEquals("8|8", vis(page, R.id.hyperList, R.id.hyperCatList));
        page.findViewById(R.id.hyperAcc).performClick();
        // The items header brings back the item list and hides the categories.
        assertEquals("0|8", vis(page, R.id.hyperList, R.id.hyperCatList));
        page.findViewById(R.id.tabSuper).performClick();
        // The store tab makes the hyper content invisible, not gone, and shows the super content.
        assertEquals("4|0", vis(page, R.id.tabHyperContent, R.id.tabSuperContent));
        page.findViewById(R.id.superCatAcc).performClick();
        assertEquals("8|0", vis(page, R.id.superList, R.id.superCatList));
        page.findViewById(R.id.tabHyper).performClick();
        assertEquals("0|4", vis(page, R.id.tabHyperContent, R.id.tabSuperContent));
    }

    /**
     * Returns the two views' visibility values joined by "|", e.g. "8|0" when a is gone and b is
     * visible.
     */
    static String vis(View page, int a, int b) {
        return page.findViewById(a).getVisibility() + "|" + page.findViewById(b).getVisibility();
    }
}
