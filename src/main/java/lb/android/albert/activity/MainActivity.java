/*
 * Hosts the app's five tabs in a ViewPager with sliding tabs and drives the reloading of
 * magazines, recipes and flyers. On a fresh start onStart clears stale downloading state and
 * reloads everything; otherwise it reloads each kind only when MainApp.isOverTime reports it, and
 * sets resumeDwnlOnServiceConnected so the base class restarts downloads once bound. Magazine and
 * recipe replies come back through apiListener, which merges them with stored data and hands off
 * to finishedMagazinesLoading or finishedRecipesLoading on the UI thread; recipes are fetched page
 * by page from a last id. Both finish paths clear the loading flags and post reload events on
 * EventBus.
 */
package lb.android.albert.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import lb.android.albert.MainApp;
import lb.android.albert.MyApp;
import lb.android.albert.R;
import lb.android.albert.data.FlyerManager;
import lb.android.albert.data.MagazineData;
import lb.android.albert.data.MagazineList;
import lb.android.albert.data.RecipeData;
import lb.android.albert.data.RecipeList;
import lb.android.albert.fragment.ArchiveFragment;
import lb.android.albert.fragment.FlyerHomeFragment;
import lb.android.albert.fragment.HomeFragment;
import lb.android.albert.fragment.RecipeListFragment;
import lb.android.albert.fragment.ShoppingListFragment;
import lb.android.albert.ui.SlidingTabLayout;
import lb.android.albert.utils.ApiWrapper;
import lb.android.albert.utils.MessageEvent;
import lb.android.albert.utils.Prefs;
import lb.android.shared.network.BackgroundDownloadListener;

import org.apache.http.HttpResponse;
import org.json.JSONArray;

public class MainActivity extends BaseActivity implements HomeFragment.OnFragmentInteractionListener {

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
    SlidingTabLayout slidingTabs;

    /**
     * Collects recipes across the paged requests of one reload; reloadRecipes clears it and
     * handleRecipes appends each non-empty page in order.
     */
    RecipeList allRecipes = new RecipeList();

    /**
     * Tab indexes match the adapter positions used in getItem and getPageTitle; getCount returns 5
     * to cover TAB_HOME through TAB_FLYERS.
     */
    public static final int TAB_HOME = 0;
    public static final int TAB_RECIPES = 1;
    public static final int TAB_ARCHIVE = 2;
    public static final int TAB_SHOP_LIST = 3;
    public static final int TAB_FLYERS = 4;

    /**
     * True only for the first onStart after an onCreate with no saved state; onStart sets it
     * false, so later starts of the same instance take the stale-check path.
     */
    boolean freshStart = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Setup sliding tabs
        slidingTabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        slidingTabs.setViewPager(mViewPager);

        slidingTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                MainApp.logv("#" + position + " page selected ");
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // not used
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // not used
            }
        });

        freshStart = savedInstanceState == null;
    }


    @Override
    protected void onStart() {

        // Must be set before super.onStart(), because BaseActivity.onStart binds the service and
        // onServiceConnected reads this flag; on a fresh start it is false, so downloads are not
        // restarted.
        resumeDwnlOnServiceConnected = !freshStart;

        super.onStart();
        if(freshStart) {
            MainApp.logd("[MainActivity] first run reload");
            // The connection callback cannot arrive while onStart is still running on the main
            // thread, so on a fresh start mDwnlService is null here and every magazine stored as
            // downloading is reset.
            closeOpenDownloads(); // when freshly opening app close all downloads
            reloadMagazines();
            reloadRecipes();
            reloadFlyers();
        } else {
            MainApp.logd("[MainActivity] secondary reload");
            // The keys match those passed to Prefs.saveLastRefresh in finishedMagazinesLoading and
            // finishedRecipesLoading; flyers use the key "flyers" but no refresh is saved for them
            // in this class.
            if(MainApp.isOverTime("magazines", 300)) reloadMagazines();
            if(MainApp.isOverTime("recipes", 300)) reloadRecipes();
            if(MainApp.isOverTime("flyers", 300)) reloadFlyers();
        }
        freshStart = false;
    }

    /**
     * Saves -1 with false as the page count for each magazine stored as downloading that the
     * service is not actively downloading; with no service connected, all of them are reset.
     */
    public void closeOpenDownloads() {
        MagazineList dwnl = MagazineList.getDownloadingMagazines();
        for(MagazineData m : dwnl) {
            if(mDwnlService == null || !mDwnlService.isDownloading(m.id)) {
                m.savePageDownloadedCount(-1, false);
            }
        }
    }

    public void reloadMagazines() {
        // Stays true until finishedMagazinesLoading, which runs after both success and failure.
        MainApp.isLoadingMagazines = true;
        ApiWrapper.actionGetMagazines(apiListener);
    }

    public void reloadRecipes() {
        // Cleared first because handleRecipes appends each page here and finishedRecipesLoading
        // saves the whole list, so leftovers from an earlier reload would be saved again and shift
        // the last id.
        allRecipes.clear();
        MainApp.isLoadingRecipes = true;
        // The stored last recipe id is the starting point; each further page request passes the id
        // of the last recipe received.
        ApiWrapper.actionGetRecipes(apiListener, Prefs.getLastRecipeId(MyApp.getAppContext()));
    }

    public void reloadFlyers() {
        // Flyers bypass apiListener: FlyerManager loads them itself and this activity receives no
        // completion call for them.
        FlyerManager flManager = new FlyerManager();
        flManager.loadFromWeb(getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        MainApp.logi("DESTROYEDDDDDD");
        // Runs before super.onDestroy() because BaseActivity.onDestroy unbinds the service, after
        // which stopAllDownloads would return without doing anything.
        stopAllDownloads();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the showRecipes action is handled here; the onlyFavs extra defaults to true when
        // absent.
        if("showRecipes".equals(intent.getAction())) {
            showRecipeList(intent.getBooleanExtra("onlyFavs", true));
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void showRecipeList(boolean onlyFavs) {
        mViewPager.setCurrentItem(TAB_RECIPES);
        // Looks up the fragment by the tag FragmentPagerAdapter gives its pages,
        // "android:switcher:<pagerId>:<itemId>"; if that page has not been created yet, the adapter
        // makes it under the same tag.
        RecipeListFragment fr = (RecipeListFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + mSectionsPagerAdapter.getItemId(TAB_RECIPES));
        // When the tag lookup finds nothing, instantiateItem creates or attaches the page inside a
        // fragment transaction and finishUpdate commits it, so toggleFavs acts on a fragment known
        // to the manager.
        if(fr == null) {
            fr = (RecipeListFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, TAB_RECIPES);
            mSectionsPagerAdapter.finishUpdate(mViewPager);
        }
        fr.toggleFavs(onlyFavs);
    }

    /**
     * Covers are downloaded and the event posted even on failure, so listeners refresh from what
     * is stored; only success updates the refresh timestamp.
     */
    protected void finishedMagazinesLoading(boolean success) {
        if(success) {
            // if reloading magazines was successful update the timestamp
            Prefs.saveLastRefresh("magazines", MyApp.getAppContext());
        }
        MagazineList.downloadCovers();
        MainApp.isLoadingMagazines = false;
        EventBus.getDefault().post(new MessageEvent.MagazinesReloadedEvent());
    }



    /**
     * On success the refresh time, the last id and every recipe gathered this reload are saved
     * before the background thread rereads the stored list; on failure lastId is ignored and
     * nothing is saved.
     */
    protected void finishedRecipesLoading(boolean success, int lastId) {
        if(success) {

            Prefs.saveLastRefresh("recipes", MyApp.getAppContext());
            Prefs.saveLastRecipeId(lastId, MyApp.getAppContext());
            allRecipes.saveAll();
        }
        // Reading all stored recipes and downloading covers happen off the main thread; the
        // loading flag and event go back to it through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // notifyAll wakes any thread waiting on the same lock object for
                    // MainApp.allRecipes to be filled.
                    synchronized("") {
                        MainApp.allRecipes = RecipeList.getRecipes(0);
                        "".notifyAll();
                    }

                    RecipeList.downloadCovers();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted after a failure too, so the screens show what is stored; loading ends
                // only once MainApp.allRecipes has been filled.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainApp.isLoadingRecipes = false;
                        EventBus.getDefault().post(new MessageEvent.RecipesReloadedEvent());
                    }
                });
            }
        }).start();

    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main_activity2, container, false);
            int number = getArguments().getInt(ARG_SECTION_NUMBER);
            TextView textview = ((TextView) rootView.findViewById(R.id.section_label));
            textview.setText("asdadasdasd " + number);
            return rootView;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment;
            switch (position) {
                case TAB_HOME:
                    fragment = HomeFragment.newInstance();
                    break;
                case TAB_RECIPES:
                    fragment = RecipeListFragment.newInstance();
                    break;
                case TAB_ARCHIVE:
                    fragment = ArchiveFragment.newInstance();
                    break;
                case TAB_SHOP_LIST:
                    fragment = new ShoppingListFragment();
                    break;
                case TAB_FLYERS:
                    fragment = new FlyerHomeFragment();
                    break;
                default:
                    // Any position without a tab constant gets this fragment with a one-based
                    // section number, e.g. position 5 gives 6.
                    fragment = PlaceholderFragment.newInstance(position + 1);
                    break;
            }


            return fragment;
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            // Positions without a tab constant return null, so only 0 to 4 have titles; each title
            // is upper-cased with the default locale.
            String s = null;
            switch (position) {
                case TAB_HOME:
                    s = getString(R.string.section_home).toUpperCase(l);
                    break;
                case TAB_RECIPES:
                    s = getString(R.string.section_recipes).toUpperCase(l);
                    break;
                case TAB_ARCHIVE:
                    s = getString(R.string.section_archive).toUpperCase(l);
                    break;
                case TAB_SHOP_LIST:
                    s = getString(R.string.section_shopping).toUpperCase(l);
                    break;
                case TAB_FLYERS:
                    s = getString(R.string.section_flyers).toUpperCase(l);
                    break;
            }
            return s;
        }
    }

    private BackgroundDownloadListener apiListener = new BackgroundDownloadListener() {

        // Parsing and saving run on the calling thread; only finishedMagazinesLoading is posted to
        // the UI thread, and any exception routes to onResponseFailed, which ends loading with
        // false.
        protected void handleMagazines(HttpResponse response, final String action) {
            try {
                JSONArray data = ApiWrapper.getJSONResponse(response, action).getJSONArray("data");
                // new magazines from server
                MagazineList oldMags = MagazineList.getMagazines(0);
                MagazineList magList = new MagazineList(data);

                // carry over the downloading status from the stored magazines
                for(MagazineData nm : magList) {
                    // For each new magazine, the stored one with the same id lends its downloading
                    // flag and page count, so a reload keeps download progress; the match is
                    // removed so later searches scan fewer entries, and break leaves the loop
                    // right after the removal.
                    for(MagazineData om : oldMags) {
                        if(nm.id == om.id) {
                            nm.isDownloading = om.isDownloading;
                            nm.pagesDownloaded = om.pagesDownloaded;
                            oldMags.remove(om);
                            break;
                        }
                    }
                }
                magList.saveMagazines();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishedMagazinesLoading(true);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                onResponseFailed(e, action);
            }
        }

        protected void handleRecipes(HttpResponse response, final String action) {
            try {
                JSONArray data = ApiWrapper.getJSONResponse(response, action).getJSONArray("data");
                RecipeList oldRecipes = RecipeList.getRecipes(0);
                RecipeList newRecipes = new RecipeList(data);
                // Only a non-empty page is merged; an empty reply ends loading with the id of the
                // last recipe loaded in this run, or the stored one when there is none.
                if(newRecipes.size() > 0) {

                    // New recipes take the favourite flag from stored recipes with the same id;
                    // the old list is only used for this matching and is cleared afterwards.
                    for(RecipeData nr : newRecipes) {
                        for(RecipeData or : oldRecipes) {
                            if(nr.id == or.id) {
                                nr.isFav = or.isFav;
                                oldRecipes.remove(or);
                                break;
                            }
                        }
                    }
                    oldRecipes.clear();
                    allRecipes.addAll(newRecipes);
                    // a full page means more recipes are waiting on the server
                    final boolean hasMore = data.length() == 251;
                    // Pages are appended in order, so the last element is the last recipe of this
                    // page; a reply of exactly 251 items triggers another request from its id,
                    // otherwise loading finishes. Example: replies of 251 then 40 recipes make two
                    // requests and finish with the id of the 291st recipe.
                    final int lastId = allRecipes.get(allRecipes.size() - 1).id;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (hasMore) {
                                ApiWrapper.actionGetRecipes(apiListener, lastId);
                            } else {
                                finishedRecipesLoading(true, lastId);
                            }
                        }
                    });
                } else {
                    // no change
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishedRecipesLoading(true, allRecipes.isEmpty() ? Prefs.getLastRecipeId(MyApp.getAppContext())
                                    : allRecipes.get(allRecipes.size() - 1).id);
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
                onResponseFailed(e, action);
            }
        }

        @Override
        public void onResponseReceived(final HttpResponse response, final String action) {
            // Actions are told apart by name: list for magazines, getrecipes_new for recipes; any
            // other action is ignored.
            if(action.equals("list")) {
                handleMagazines(response, action);
            } else if(action.equals("getrecipes_new")) {
                handleRecipes(response, action);
            }
        }

        @Override
        public void onResponseFailed(Exception e, final String action) {
            // Failures for list and getrecipes_new end loading with success false on the UI
            // thread; for recipes the 0 has no effect because lastId is saved only on success.
            MainApp.loge("Api action failed: "+e.getMessage());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(action.equals("list")) {
                        finishedMagazinesLoading(false);
                    } else if(action.equals("getrecipes_new")) {
                        finishedRecipesLoading(false, 0);
                    }
                }
            });
        }
    };


}
