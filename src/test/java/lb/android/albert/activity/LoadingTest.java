/*
 * Robolectric tests of how the main screen loads magazines, recipes and flyers from a stub server
 * and what the tabs then show. Each test points the server at a folder with serve, then starts
 * MainActivity or a FlyerManager. It polls with waitFor until the stored refresh times,
 * MainApp.allRecipes or files on disk reach the expected state. Requests are counted by substring
 * in the server's recorded list, to check which sources were asked for and from which recipe id.
 * Tests that change the served files work on a temporary copy, so the shared example folder stays
 * as it is.
 */
package lb.android.albert.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import lb.android.albert.AppTest;
import lb.android.albert.MainApp;
import lb.android.albert.R;
import lb.android.albert.data.FlyerData;
import lb.android.albert.data.FlyerManager;
import lb.android.albert.data.MagazineData;
import lb.android.albert.data.MagazineList;
import lb.android.albert.data.RecipeData;
import lb.android.albert.fragment.ArchiveFragment;
import lb.android.albert.fragment.HomeFragment;
import lb.android.albert.utils.Prefs;
import lb.android.shared.security.LBSecurity;

public class LoadingTest extends AppTest {

    /**
     * A relative path, so it resolves against the working directory of the test run. Tests that
     * rename or delete served files must use exampleCopy, never this folder.
     */
    static final File EXAMPLE = new File("stubs/data");

    Application app = RuntimeEnvironment.getApplication();

    /** Copies the example data into a folder the test may change. */
    static File exampleCopy() throws Exception {
        // Each call makes a fresh temporary folder, so changes in one test never reach another.
        File dir = Files.createTempDirectory("data").toFile();
        // Only these three entries are copied. A folder is copied one level deep: the files
        // directly inside it, with no recursion.
        for (String name : new String[]{"magazines.json", "recipes.json", "aktualni-letaky"}) {
            File src = new File(EXAMPLE, name);
            if (src.isDirectory()) {
                new File(dir, name).mkdirs();
                // No replace option is needed here, because the target folder was created empty
                // just above.
                for (File f : src.listFiles()) Files.copy(f.toPath(), new File(dir, name + "/" + f.getName()).toPath());
            } else {
                Files.copy(src.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return dir;
    }

    /**
     * A source counts as loaded once Prefs holds a refresh time above zero for its name. The names
     * used are "magazines", "recipes" and "flyers".
     */
    boolean loaded(String what) {
        return Prefs.getLastRefresh(what, app) > 0;
    }

    int requests(String part) {
        // The lock is held for the whole stream, so the count runs over a list that is not being
        // added to meanwhile. Any request whose text contains part counts, so "lastId=0" would
        // also match a longer id such as "lastId=05".
        synchronized (server.requests) {
            return (int) server.requests.stream().filter(r -> r.contains(part)).count();
        }
    }

    /**
     * Full first start against the example data: a stored magazine is merged with the served list,
     * covers are fetched, and the home, archive and flyer tabs show the results.
     */
    @Test
    public void startLoadsMagazinesRecipesAndFlyers() throws Exception {
        serve(EXAMPLE);
        MainApp.initialSetup(app);
        // a stored magazine with two pages on disk keeps them across the reload
        MagazineList stored = new MagazineList(new JSONArray(
                "[{docid:102,title:old,pages_total:5,date_publish:'2015-02-02'}]"));
        // Two of the five pages are marked downloaded before the server's copy of magazine 102
        // arrives.
        stored.get(0).pagesDownloaded = 2;
        stored.saveMagazines();

        // setup() takes the activity through create, start and resume, which starts the loading.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String coverDir = MainApp.getStoragePath(app) + "/magazines/";
        // All three sources must be stamped, six recipes loaded, and a non-empty cover written for
        // magazine 101. The cover file is named by the MD5 hash of its small cover URL.
        assertTrue(waitFor(() -> loaded("magazines") && loaded("recipes") && loaded("flyers")
                && MainApp.allRecipes.size() == 6
                && new File(coverDir, LBSecurity.CreateHash_MD5(new MagazineData(101).getSmallCoverUrl())).length() > 0));

        MagazineList mags = MagazineList.getMagazines(0);
        assertEquals(4, mags.size());
        // The reload replaced the title "old" and the date with the served values but kept
        // pagesDownloaded from the stored record.
        assertEquals(2, new MagazineData(102).pagesDownloaded);
        assertEquals("Albert 2/2015", new MagazineData(102).title);
        assertEquals(1422831600, new MagazineData(102).datePublished); // 2015-02-02 at UTC+1
        // Every magazine in the list has its cover on disk, not only 101.
        for (MagazineData m : mags) {
            assertTrue(new File(coverDir, LBSecurity.CreateHash_MD5(m.getSmallCoverUrl())).exists());
        }

        HomeFragment home = (HomeFragment) page(activity, MainActivity.TAB_HOME);
        // The home tab's first two magazine cells hold 104 and then 103. Its recipe cells are
        // exactly two, the first being recipe 6.
        assertEquals(104, home.magCells[0].data.id);
        assertEquals(103, home.magCells[1].data.id);
        assertEquals(6, home.recCells[0].data.id);
        assertEquals(2, home.recCells.length);

        ArchiveFragment archive = (ArchiveFragment) page(activity, MainActivity.TAB_ARCHIVE);
        // The archive's list shows all four magazines.
        assertEquals(4, ((android.widget.AbsListView) archive.getView().findViewById(android.R.id.list)).getAdapter().getCount());

        View flyers = page(activity, MainActivity.TAB_FLYERS).getView();
        TextView hyperTitle = (TextView) flyers.findViewById(R.id.hyperAcc);
        assertEquals(View.VISIBLE, hyperTitle.getVisibility());
        assertEquals("Hypermarket: akce týdne", hyperTitle.getText().toString());
        assertEquals(3, ((android.widget.ListView) flyers.findViewById(R.id.hyperList)).getAdapter().getCount());
    }

    /**
     * Selects the tab, then waits until the fragment manager holds the fragment under the tag
     * FragmentPagerAdapter gives each page, "android:switcher:" followed by the pager id and the
     * position. The waitFor result is ignored, so this returns null if the page never appears.
     */
    static android.support.v4.app.Fragment page(MainActivity activity, int tab) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(tab);
        waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + tab) != null);
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + tab);
    }

    @Test
    public void recipesArePagedThenAskedOnlyFromTheLastIdAndKeepFavourites() throws Exception {
        // The test builds its own folder: no magazines, and 251 recipes.
        File dir = Files.createTempDirectory("data").toFile();
        Files.write(new File(dir, "magazines.json").toPath(), "[]".getBytes());
        JSONObject example = new JSONArray(new String(Files.readAllBytes(new File(EXAMPLE, "recipes.json").toPath()), "UTF-8")).getJSONObject(0);
        JSONArray recipes = new JSONArray();
        // Each recipe is a copy of the first example recipe, made by a round-trip through its text
        // so that put never changes the shared object. Ids run from 251 down to 1.
        for (int id = 251; id > 0; id--) recipes.put(new JSONObject(example.toString()).put("recipeId", id));
        Files.write(new File(dir, "recipes.json").toPath(), recipes.toString().getBytes("UTF-8"));
        serve(dir);

        // a full page asks for more; the empty page that follows ends with the last id loaded
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Exactly two requests fill the list: one from id 0, then one from the highest id
        // received, 251.
        assertTrue(waitFor(() -> MainApp.allRecipes.size() == 251));
        assertEquals(1, requests("lastId=0"));
        assertEquals(1, requests("lastId=251"));
        assertEquals(251, Prefs.getLastRecipeId(app));
        // With newest first, index i holds id 251 − i, so index 246 holds id 251 − 246 = 5.
        RecipeData fav = MainApp.allRecipes.get(246); // newest first: id 5
        fav.isFav = true;
        fav.save();
        // The first activity is torn down before the second one is built.
        first.pause().stop().destroy();

        // an empty page with nothing loaded before it ends with what is stored
        MainApp.allRecipes.clear();
        // With the in-memory list cleared, the second start must refill all 251 from storage. It
        // sends only a second lastId=251 request and no new lastId=0 request.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(waitFor(() -> MainApp.allRecipes.size() == 251 && requests("lastId=251") == 2));
        assertEquals(1, requests("lastId=0"));
        assertEquals(251, Prefs.getLastRecipeId(app));
        second.pause().stop().destroy();

        // the server sends every recipe again: the favourite stays one
        Prefs.saveLastRecipeId(0, app);
        // Resetting the stored last id to 0 makes the third start ask for every recipe again, so
        // lastId=0 reaches two requests.
        MainApp.allRecipes.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(waitFor(() -> MainApp.allRecipes.size() == 251 && requests("lastId=0") == 2));
        // After receiving all recipes again, id 5 at index 246 is still a favourite, while its
        // neighbour at index 245, id 6, is not.
        assertTrue(MainApp.allRecipes.get(246).isFav);
        assertFalse(MainApp.allRecipes.get(245).isFav);
    }

    @Test
    public void flyersLoadedAfterTheTabIsShownAppearInIt() throws Exception {
        // Works on a copy, because the flyer folder is renamed below.
        File dir = exampleCopy();
        File lists = new File(dir, "aktualni-letaky"), away = new File(dir, "away");
        // With the flyer lists moved away, the flyer load brings no list, and the hypermarket
        // heading must stay GONE.
        assertTrue(lists.renameTo(away));
        serve(dir);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        View flyers = page(c.get(), MainActivity.TAB_FLYERS).getView();
        TextView hyperTitle = (TextView) flyers.findViewById(R.id.hyperAcc);
        assertTrue(waitFor(() -> requests("export.json") == 1));
        // The pause lets anything that follows the request land before the GONE check. Otherwise
        // the check could pass before the empty result is handled.
        settle(300);
        assertEquals(View.GONE, hyperTitle.getVisibility());

        assertTrue(away.renameTo(lists));
        // The reload runs on the same activity, so the tab view that already exists must update in
        // place.
        c.get().reloadFlyers();
        assertTrue(waitFor(() -> hyperTitle.getVisibility() == View.VISIBLE));
        assertEquals("Hypermarket: akce týdne", hyperTitle.getText().toString());
        assertEquals(View.VISIBLE, flyers.findViewById(R.id.hyperCatAcc).getVisibility());
        assertEquals(3, ((android.widget.ListView) flyers.findViewById(R.id.hyperList)).getAdapter().getCount());
        c.pause().stop().destroy();
    }

    @Test
    public void flyersKeepAFailedListAndPruneStaleImages() throws Exception {
        File dir = exampleCopy();
        serve(dir);
        MainApp.initialSetup(app);
        File images = new File(MainApp.getStoragePath(app) + "/flyers");
        images.mkdirs();
        File stale = new File(images, "stale");
        // A one-byte file that no flyer refers to.
        Files.write(stale.toPath(), new byte[]{1});

        // The load is driven by FlyerManager directly, with no activity.
        new FlyerManager().loadFromWeb(app);
        assertTrue(waitFor(() -> loaded("flyers") && !stale.exists()
                && new File(images, LBSecurity.CreateHash_MD5(new FlyerData("sk1").imageUrl)).exists()));
        // Hypermarket holds three flyers and the supermarket category one, as in the example
        // files.
        assertEquals(3, new FlyerManager.FlyersList(FlyerManager.HYPERMARKET_ID).size());
        assertEquals(1, new FlyerManager.FlyersList(FlyerManager.SUPERMARKET_CAT_ID).size());
        assertEquals("Supermarket: akce týdne", Prefs.getFlyerListName(FlyerManager.SUPERMARKET_ID, app));
        // The two expected validity texts have different shapes: a full range and an end date
        // only.
        assertEquals("2. 3. – 8. 3. 2015", new FlyerData("h1").validity);
        assertEquals("do 10. 3.", new FlyerData("h2").validity);
        assertTrue(new File(images, LBSecurity.CreateHash_MD5(new FlyerData("h1").thumbUrl)).exists());

        // With supermarket.json gone, that list's load fails on the second run.
        new File(dir, "aktualni-letaky/supermarket.json").delete();
        new FlyerManager().loadFromWeb(app);
        // The empty supermarket name is what shows the second load has finished. The two
        // supermarket flyers already stored are still there, and the hypermarket name is
        // untouched.
        assertTrue(waitFor(() -> Prefs.getFlyerListName(FlyerManager.SUPERMARKET_ID, app).isEmpty()));
        assertEquals(2, new FlyerManager.FlyersList(FlyerManager.SUPERMARKET_ID).size());
        assertEquals("Hypermarket: akce týdne", Prefs.getFlyerListName(FlyerManager.HYPERMARKET_ID, app));
    }

    @Test
    public void restartReloadsOnlySourcesOlderThan300Seconds() throws Exception {
        serve(EXAMPLE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(waitFor(() -> loaded("magazines") && loaded("recipes") && loaded("flyers")));

        // A recreate within the 300 seconds must not ask for the magazine list again, even after a
        // second of settling.
        controller.recreate();
        settle(1000);
        assertEquals(1, requests("action=list"));

        // Back-dates only the magazines' refresh time in the "albert" preferences to 301 seconds
        // ago, one past the limit. The value is stored as whole seconds in an int.
        app.getSharedPreferences("albert", 0).edit()
                .putInt("last_refresh_magazines", (int) (System.currentTimeMillis() / 1000) - 301).commit();
        controller.recreate();
        // Only the magazine list is requested a second time. Recipes and flyers stay at one
        // request each.
        assertTrue(waitFor(() -> requests("action=list") == 2));
        assertEquals(1, requests("action=getrecipes_new"));
        assertEquals(1, requests("export.json"));
    }
}
