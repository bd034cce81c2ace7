/*
 * Robolectric tests of the recipe screens: the recipes tab list and its favourites filter, the
 * detail pager with its arrows, favourite menu item and shopping-list button, and how a favourite
 * changed on one screen shows on the others. Most tests start MainActivity against the example
 * data and wait for its six recipes. They then read views directly, or follow the Intent the
 * activity would start into a separately built activity. favs reads favourites back from storage,
 * so the checks see what was saved and not only what a view shows.
 */
package lb.android.albert.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import lb.android.albert.AppTest;
import lb.android.albert.MainApp;
import lb.android.albert.R;
import lb.android.albert.data.RecipeData;
import lb.android.albert.data.RecipeList;
import lb.android.albert.data.ShoppingList;
import lb.android.albert.fragment.HomeFragment;

public class RecipesTest extends AppTest {

    /**
     * Returns only once all six example recipes are in MainApp.allRecipes.
     */
    static ActivityController<MainActivity> startMain() throws Exception {
        serve(LoadingTest.EXAMPLE);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(waitFor(() -> MainApp.allRecipes.size() == 6));
        return c;
    }

    /**
     * Settles first, so a page change has been applied, then asks the adapter for the fragment at
     * the current position and returns its view.
     */
    static View shown(RecipeDetailActivity d) {
        ViewPager p = (ViewPager) d.findViewById(R.id.pager);
        settle(100);
        return ((Fragment) p.getAdapter().instantiateItem(p, p.getCurrentItem())).getView();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Joins the ids of stored favourites, for example "3", or gives "" when there are none.
     */
    static String favs() throws Exception {
        String s = "";
        for (RecipeData r : RecipeList.getRecipes(0)) if (r.isFav) s += r.id;
        return s;
    }

    @Test
    public void recipeListDetailFavouritesAndShoppingList() throws Exception {
        ActivityController<MainActivity> mc = startMain();
        MainActivity main = mc.get();
        View page = LoadingTest.page(main, MainActivity.TAB_RECIPES).getView();
        ListView list = (ListView) page.findViewById(R.id.recipeList);
        // Waits until more than three rows exist, so that getChildAt(1) below has a view.
        assertTrue(waitFor(() -> list.getCount() == 6 && list.getChildCount() > 3));
        // The list runs newest first, position i holding id 6 − i.
        for (int i = 0; i < 6; i++) assertEquals(6 - i, ((RecipeData) list.getItemAtPosition(i)).id);

        list.getChildAt(1).findViewById(R.id.recFavIcon).performClick(); // heart of recipe 5
        CheckBox onlyFavs = (CheckBox) page.findViewById(R.id.onlyFavs);
        // With the filter on, only recipe 5 is left. The second click turns the filter off again.
        onlyFavs.performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(5, ((RecipeData) list.getItemAtPosition(0)).id);
        onlyFavs.performClick();
        settle(100);
        // Position 3 holds id 6 − 3 = 3, which is the id the started Intent carries.
        shadowOf(list).performItemClick(3);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(3, intent.getIntExtra("recipeId", 0));
        mc.pause().stop();

        ActivityController<RecipeDetailActivity> dc = Robolectric.buildActivity(RecipeDetailActivity.class, intent).setup();
        RecipeDetailActivity detail = dc.get();
        View v = shown(detail);
        assertEquals("Bramboráky", text(v, R.id.recipeTitle));
        assertEquals(" únor 2015", text(v, R.id.recipeMagText));
        assertEquals("4|Česká|hlavní jídlo|40 min|snadná", text(v, R.id.portionsValue) + "|" + text(v, R.id.cuisineValue) + "|"
                + text(v, R.id.foodtypeValue) + "|" + text(v, R.id.durationValue) + "|" + text(v, R.id.diffValue));
        // Index 3 of allRecipes is recipe 3 as well. Its ingredients and procedure are shown
        // exactly as stored.
        RecipeData r3 = MainApp.allRecipes.get(3);
        assertEquals(r3.ingreds + r3.procedure, text(v, R.id.ingredsValue) + text(v, R.id.prepsValue));
        ImageView photo = (ImageView) v.findViewById(R.id.recipeImage);
        // The photo counts as loaded once a bitmap 160 pixels wide is set.
        assertTrue(waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 160));

        // Recipe 3 was no favourite before, so the menu item saves it.
        shadowOf(detail).clickMenuItem(R.id.action_fav);
        assertEquals(detail.getString(R.string.recipe_saved_to_fav), ShadowToast.getTextOfLatestToast());
        // The detail pager follows the list order, so "previous" moves from recipe 3 to 4 and then
        // to 5.
        v.findViewById(R.id.arrowPrev).performClick();
        shown(detail).findViewById(R.id.arrowPrev).performClick();
        v = shown(detail);
        assertEquals("Jablečný štrúdl", text(v, R.id.recipeTitle));
        shadowOf(detail).clickMenuItem(R.id.action_fav); // was made a favourite by the list's heart
        assertEquals(detail.getString(R.string.recipe_removed_from_fav), ShadowToast.getTextOfLatestToast());
        // Only recipe 3 is a favourite now, read back from storage.
        assertEquals("3", favs());
        v.findViewById(R.id.arrowPrev).performClick();
        v = shown(detail);
        // Position 0 is recipe 6, so its previous arrow is disabled.
        assertFalse(v.findViewById(R.id.arrowPrev).isEnabled());
        assertFalse(v.findViewById(R.id.btnCreateList).isEnabled()); // recipe 6 has no shopping ingredients
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(5);
        // The last position, 5, disables the next arrow, while position 2 has both arrows enabled.
        assertFalse(shown(detail).findViewById(R.id.arrowNext).isEnabled());
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(2);
        v = shown(detail);
        assertTrue(v.findViewById(R.id.arrowNext).isEnabled() && v.findViewById(R.id.arrowPrev).isEnabled());

        // Makes a shopping list from the recipe at position 2 and opens it by listId. The list is
        // then read back from storage: three items, the second being "žampiony".
        v.findViewById(R.id.btnCreateList).performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals(ShopListDetailActivity.class.getName(), open.getComponent().getClassName());
        ShoppingList made = new ShoppingList(open.getIntExtra("listId", -1));
        made.loadItems();
        assertEquals("Rizoto s houbami", made.name);
        assertEquals(3, made.size());
        assertEquals("žampiony", made.get(1).text);

        // The favourites button starts the main screen with an Intent. Delivering it through
        // newIntent brings the main screen back on the recipes tab, with the filter on and only
        // recipe 3 listed.
        v.findViewById(R.id.btnFav).performClick();
        Intent back = shadowOf(detail).getNextStartedActivity();
        dc.pause().stop().destroy();
        mc.newIntent(back).restart().resume();
        settle(100);
        assertEquals(MainActivity.TAB_RECIPES, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(onlyFavs.isChecked());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(3, ((RecipeData) list.getItemAtPosition(0)).id);
    }

    @Test
    public void favouriteChangedInOneScreenShowsInTheOthers() throws Exception {
        ActivityController<MainActivity> mc = startMain();
        HomeFragment home = (HomeFragment) LoadingTest.page(mc.get(), MainActivity.TAB_HOME);
        assertTrue(waitFor(() -> home.recCells[0].data.id == 6));
        // The heart on home's first recipe cell makes recipe 6 a favourite in storage.
        home.recCells[0].findViewById(R.id.recFavIcon).performClick();
        assertEquals("6", favs());

        // the detail opened afterwards knows it, and its change reaches the started main screen
        RecipeDetailActivity detail = Robolectric.buildActivity(RecipeDetailActivity.class,
                new Intent().putExtra("recipeId", 6)).setup().get();
        // The detail is built after the change, so its menu item removes the favourite, and the
        // home cell's data object shows the removal with no reload.
        shown(detail);
        shadowOf(detail).clickMenuItem(R.id.action_fav);
        assertEquals(detail.getString(R.string.recipe_removed_from_fav), ShadowToast.getTextOfLatestToast());
        assertFalse(home.recCells[0].data.isFav);
        assertEquals("", favs());

        // a reload while the detail is shown redraws its page
        RecipeData stored = RecipeList.getRecipes(1).get(0);
        // The stored title is changed behind the screens, then the main screen is told a recipe
        // load finished. The detail's page at position 0 must redraw with the new title.
        stored.title = "Salát";
        stored.save();
        mc.get().finishedRecipesLoading(false, 0);
        ViewPager p = (ViewPager) detail.findViewById(R.id.pager);
        assertTrue(waitFor(() -> text(((Fragment) p.getAdapter().instantiateItem(p, 0)).getView(), R.id.recipeTitle).equals("Salát")));
    }

    @Test
    public void favouritesAskedForBeforeTheRecipesPageIsMadeAreShown() throws Exception {
        serve(LoadingTest.EXAMPLE);
        // create and start without resume, so the recipes page is not made yet when the favourite
        // is saved and the Intent arrives.
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).create().start();
        assertTrue(waitFor(() -> MainApp.allRecipes.size() == 6));
        // Index 2 holds recipe 4.
        RecipeData fav = MainApp.allRecipes.get(2);
        fav.isFav = true;
        fav.save();
        // The "showRecipes" Intent asks for favourites only, before the recipes page exists. Once
        // that page is made it must show the filter checked and just this one recipe.
        mc.newIntent(new Intent("showRecipes").putExtra("onlyFavs", true)).resume().visible();
        View page = LoadingTest.page(mc.get(), MainActivity.TAB_RECIPES).getView();
        ListView list = (ListView) page.findViewById(R.id.recipeList);
        assertTrue(waitFor(() -> list.getChildCount() == 1));
        assertTrue(((CheckBox) page.findViewById(R.id.onlyFavs)).isChecked());
        assertEquals(fav.id, ((RecipeData) list.getItemAtPosition(0)).id);
    }
}
