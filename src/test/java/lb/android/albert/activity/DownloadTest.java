/*
 * Tests magazine downloads through MainActivity against the content server with the example data:
 * a tap starting a download, the limit on parallel downloads, pausing and resuming, stopping with
 * and without a reset, restarting marked downloads, recreating the activity, and deleting pages in
 * the archive's edit mode. PauseAt listens on the EventBus for page-complete events and pauses all
 * downloads at a chosen page, so that a test can inspect a half-done magazine. Results are read
 * from disk (three files per page in the magazine's folder) and from MagazineData's page count and
 * downloading flag. Most tests register the shared PauseAt and unregister it before tearing down
 * the activity.
 */
package lb.android.albert.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import lb.android.albert.AppTest;
import lb.android.albert.MainApp;
import lb.android.albert.R;
import lb.android.albert.data.MagazineData;
import lb.android.albert.fragment.ArchiveFragment;
import lb.android.albert.fragment.HomeFragment;
import lb.android.albert.utils.MessageEvent;

public class DownloadTest extends AppTest {

    /** Pauses all downloads when magazine mag has at pages done, before its next page starts. */
    public static class PauseAt {
        BaseActivity act;
        int mag, at;

        /**
         * Both the magazine and the page number must match, so other magazines' events are
         * ignored. The call runs on the thread that posts the event.
         */
        public void onEvent(MessageEvent.PageCompleteDownloaded e) {
            if (e.magId == mag && e.pageNum == at) act.pauseAllDownloads();
        }

        /**
         * Returns itself so that it can be configured and registered in one expression. Calling it
         * again retargets a listener that is already registered, without registering it twice.
         */
        PauseAt on(BaseActivity act, int mag, int at) {
            this.act = act;
            this.mag = mag;
            this.at = at;
            return this;
        }
    }

    /**
     * JUnit makes a new test object for each test method, so each test starts with its own
     * unconfigured PauseAt.
     */
    PauseAt pause = new PauseAt();

    static File dir(int mag) {
        // The path depends on MainApp.getStoragePath at call time, i.e. on the current external
        // storage state.
        return new File(MainApp.getStoragePath(RuntimeEnvironment.getApplication()) + "/magazines/" + mag);
    }

    /** True when pages from..to-1 of mag have all three files on disk. */
    static boolean onDisk(int mag, int from, int to) {
        // Names are p-<page as three zero-padded digits>-<a, b or c>.jpg; page 2, variant c is
        // p-002-c.jpg. When from equals to, nothing is checked and the result is true.
        for (int n = from; n < to; n++) {
            for (String v : new String[]{"a", "b", "c"}) {
                if (!new File(dir(mag), String.format("p-%03d-%s.jpg", n, v)).exists()) return false;
            }
        }
        return true;
    }

    static String state(View cell) {
        return ((TextView) cell.findViewById(R.id.magState)).getText().toString();
    }

    static int count(int mag) {
        // A new MagazineData on each call, so polling loops see the counts that the download
        // threads update.
        return new MagazineData(mag).pagesDownloaded;
    }

    static MainActivity started(ActivityController<MainActivity> c) {
        // Waits for the magazine list to load (magazine 101 can be found by id) and for the
        // download service to be bound, and fails if this takes longer than about 20 s.
        assertTrue(waitFor(() -> !MainApp.isLoadingMagazines && new MagazineData(101).id == 101
                && c.get().mDwnlService != null));
        return c.get();
    }

    @Test
    public void tapDownloadsAMagazineAndTheLimitStartsNothing() throws Exception {
        serve(LoadingTest.EXAMPLE);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = started(c);
        ArchiveFragment archive = (ArchiveFragment) LoadingTest.page(a, MainActivity.TAB_ARCHIVE);
        HomeFragment home = (HomeFragment) LoadingTest.page(a, MainActivity.TAB_HOME);
        LoadingTest.page(a, MainActivity.TAB_RECIPES); // Home and Archive both have views
        // Holds magazine 104 after its second page.
        EventBus.getDefault().register(pause.on(a, 104, 2));

        View cell = home.magCells[0];
        assertEquals(a.getString(R.string.state_default), state(cell));
        cell.performClick();
        assertEquals(a.getString(R.string.state_downloading), state(cell));
        ProgressBar bar = (ProgressBar) cell.findViewById(R.id.magProgress);
        assertTrue(waitFor(() -> bar.getProgress() == 33)); // 2 of 6 pages, then paused
        // Gives the pause time to take effect before the counts and files are checked.
        settle(300);
        assertEquals(2, count(104));
        // A pause keeps the downloading mark, unlike a stop with reset.
        assertTrue(new MagazineData(104).isDownloading);
        assertTrue(onDisk(104, 0, 2));
        // The third file of page 2 is missing, so the next page didn't finish.
        assertFalse(new File(dir(104), "p-002-c.jpg").exists());

        // two more run beside it; a fourth (from the archive grid) is refused
        home.magCells[1].performClick();
        home.magCells[2].performClick();
        GridView grid = (GridView) archive.getView().findViewById(android.R.id.list);
        // getView builds a cell for position 3, magazine 101, so its state text can be read after
        // the refused click; 3 is passed as both position and id.
        View cell101 = grid.getAdapter().getView(3, null, grid);
        grid.performItemClick(cell101, 3, 3);
        // Three downloads, one of them paused, are already active, so the fourth is refused with
        // the limit dialog.
        assertEquals(a.getString(R.string.dwnlCountExceededTitle),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(a.getString(R.string.state_default), state(cell101));
        assertFalse(a.mDwnlService.isDownloading(101));
        // The refused magazine is neither started nor marked as downloading.
        assertFalse(new MagazineData(101).isDownloading);

        // The paused 104 goes on from its count while 103 and 102 keep running; the test waits
        // until all three home cells show the read state.
        a.resumeAllDownloads();
        String read = a.getString(R.string.state_read);
        assertTrue(waitFor(() -> state(home.magCells[0]).equals(read) && state(home.magCells[1]).equals(read)
                && state(home.magCells[2]).equals(read)));
        // 100 is 6 of 6 pages.
        assertEquals(100, bar.getProgress());
        // Page totals in the example data: 104 has 6, 103 has 3 and 102 has 5.
        assertTrue(onDisk(104, 0, 6) && onDisk(103, 0, 3) && onDisk(102, 0, 5));
        assertEquals(6, count(104));
        assertFalse(new MagazineData(104).isDownloading);
        // The refused download never created its folder.
        assertFalse(dir(101).exists());
        EventBus.getDefault().unregister(pause);
        c.pause().stop().destroy();
    }

    @Test
    public void stopWithAndWithoutResetRestartAndAMissingPage() throws Exception {
        // Works on a copy because this test edits magazines.json.
        File data = LoadingTest.exampleCopy();
        serve(data);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = started(c);
        EventBus.getDefault().register(pause);

        // the server now has only 2 pages of 101: page 2 fails and doesn't count
        File json = new File(data, "magazines.json");
        // The replace matches the exact text, including the space after the colon, and changes
        // every entry written that way.
        Files.write(json.toPath(), new String(Files.readAllBytes(json.toPath()), "UTF-8")
                .replace("\"pages_total\": 4", "\"pages_total\": 2").getBytes("UTF-8"));
        // The app's data was loaded before the edit and still lists 4 pages, so it asks the server
        // for pages it no longer has.
        a.startDownloading(new MagazineData(101));
        // The download ends on the failed page and doesn't hang.
        assertTrue(waitFor(() -> !a.mDwnlService.isDownloading(101)));
        assertEquals(2, count(101));
        assertFalse(new MagazineData(101).isDownloading);
        assertTrue(onDisk(101, 0, 2));
        // No file of the failed page is left on disk.
        assertFalse(new File(dir(101), "p-002-c.jpg").exists());

        // Retargets the registered listener, so 104 is held after two pages.
        pause.on(a, 104, 2);
        a.startDownloading(new MagazineData(104));
        assertTrue(waitFor(() -> count(104) == 2));
        // Stop without reset: the service stops, but the count and the downloading mark stay
        // (checked below).
        a.stopMagazineDownload(104, false);
        pause.on(a, 103, 1);
        a.startDownloading(new MagazineData(103));
        assertTrue(waitFor(() -> count(103) == 1));
        // Stop with reset: the count goes back to 0 and the mark is cleared.
        a.stopMagazineDownload(103, true);
        assertFalse(a.mDwnlService.isDownloading(104) || a.mDwnlService.isDownloading(103));
        assertTrue(new MagazineData(104).isDownloading);
        assertEquals(0, count(103));
        assertFalse(new MagazineData(103).isDownloading);

        // only the marked one starts again, from its count (a missing earlier page isn't fetched)
        File first = new File(dir(104), "p-000-a.jpg");
        // Deleting a file of page 0 shows that a restart goes by the stored count and doesn't
        // check the disk.
        assertTrue(first.delete());
        // Only 104 still has its mark, so only 104 restarts.
        a.restartAllDownloads();
        assertTrue(a.mDwnlService.isDownloading(104));
        assertFalse(a.mDwnlService.isDownloading(103));
        assertTrue(waitFor(() -> count(104) == 6 && !a.mDwnlService.isDownloading(104)));
        // Pages 1 to 5 are complete, while page 0 stays without its deleted file.
        assertTrue(onDisk(104, 1, 6));
        assertFalse(first.exists());
        EventBus.getDefault().unregister(pause);
        c.pause().stop().destroy();
    }

    @Test
    public void recreatedActivityRestartsMarkedDownloadsAFreshOneClearsTheMarks() throws Exception {
        serve(LoadingTest.EXAMPLE);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = started(c);
        // Holds 102 after its second page.
        EventBus.getDefault().register(pause.on(a, 102, 2));
        a.startDownloading(new MagazineData(102));
        assertTrue(waitFor(() -> count(102) == 2));
        // A recreation builds a new activity, which restarts the marked 102; it then runs to all 5
        // pages and clears its mark.
        c.recreate();
        assertTrue(waitFor(() -> count(102) == 5 && !new MagazineData(102).isDownloading));
        assertTrue(onDisk(102, 0, 5));

        // Retargets the pause to the new activity and to magazine 103 after one page.
        pause.on(c.get(), 103, 1);
        c.get().startDownloading(new MagazineData(103));
        assertTrue(waitFor(() -> count(103) == 1));
        c.pause().stop().destroy();
        // Destroying the activity without recreating it leaves the mark set.
        assertTrue(new MagazineData(103).isDownloading);
        ActivityController<MainActivity> fresh = Robolectric.buildActivity(MainActivity.class).setup();
        // A freshly set-up activity, unlike a recreated one, clears the marks during setup.
        assertFalse(new MagazineData(103).isDownloading);
        settle(500);
        assertFalse(fresh.get().mDwnlService.isDownloading(103));
        // Clearing the mark keeps the pages already fetched, so the count stays 1 and nothing
        // restarts.
        assertEquals(1, count(103));
        EventBus.getDefault().unregister(pause);
        fresh.pause().stop().destroy();
    }

    @Test
    public void archiveEditDeletesMarkedPagesKeepsTheCoverAndReloadSpins() throws Exception {
        serve(LoadingTest.EXAMPLE);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = started(c);
        ArchiveFragment archive = (ArchiveFragment) LoadingTest.page(a, MainActivity.TAB_ARCHIVE);
        // Holds 104 after one page, so it is still active during the edit.
        EventBus.getDefault().register(pause.on(a, 104, 1));
        GridView grid = (GridView) archive.getView().findViewById(android.R.id.list);
        grid.performItemClick(grid.getChildAt(1), 1, 1); // 103
        // 103 finishes all 3 of its pages.
        assertTrue(waitFor(() -> count(103) == 3));
        grid.performItemClick(grid.getChildAt(0), 0, 0); // 104, paused after a page
        assertTrue(waitFor(() -> count(104) == 1));
        File cover = new File(dir(103), MainApp.smallCoverFile);
        // Writes a one-byte small cover into 103's folder to check that the edit keeps it.
        Files.write(cover.toPath(), new byte[]{1});

        // In edit mode a tap marks a cell for removal instead of opening or downloading it; both
        // 104 and 103 are marked.
        shadowOf(a).clickMenuItem(R.id.action_edit);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.removeCover).getVisibility());
        // Finishing the edit removes the marked magazines: it stops 104's download, zeroes both
        // counts, clears the mark and deletes the page files.
        shadowOf(a).clickMenuItem(R.id.action_edit_finish);
        settle(200);
        assertFalse(a.mDwnlService.isDownloading(104));
        assertEquals(0, count(103) + count(104));
        assertFalse(new MagazineData(104).isDownloading);
        // Only the cover file is left in 103's folder; 104 had no cover, so its folder ends up
        // empty.
        assertEquals(1, dir(103).list().length);
        assertTrue(cover.exists());
        assertEquals(0, dir(104).list().length);
        for (int i = 0; i < 2; i++) {
            // After the edit both cells are back in the default state with their remove markers
            // hidden.
            assertEquals(a.getString(R.string.state_default), state(grid.getChildAt(i)));
            assertEquals(View.INVISIBLE, grid.getChildAt(i).findViewById(R.id.removeCover).getVisibility());
        }

        shadowOf(a).clickMenuItem(R.id.action_reload);
        // The archive fragment's private menu field is read by reflection to reach the reload
        // item.
        android.view.MenuItem reload = ((android.view.Menu) ReflectionHelpers.getField(archive, "menu")).findItem(R.id.action_reload);
        // While the magazines reload, the item's action view is an animated spinner.
        assertNotNull(reload.getActionView().getAnimation());
        // The action view is removed once the load ends.
        assertTrue(waitFor(() -> reload.getActionView() == null));
        assertFalse(MainApp.isLoadingMagazines);
        EventBus.getDefault().unregister(pause);
        c.pause().stop().destroy();
    }

    @Test
    public void archiveEditOfARunningDownloadLeavesNoPageAndALaterTapStartsFromZero() throws Exception {
        serve(LoadingTest.EXAMPLE);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = started(c);
        ArchiveFragment archive = (ArchiveFragment) LoadingTest.page(a, MainActivity.TAB_ARCHIVE);
        GridView grid = (GridView) archive.getView().findViewById(android.R.id.list);
        View cell = grid.getChildAt(0); // 104
        grid.performItemClick(cell, 0, 0);
        // Runs the posted work so the download starts, without running the main looper afterwards.
        shadowOf(Looper.getMainLooper()).idle(); // the download's thread starts

        // pages are done while the UI thread is busy; the edit stops the download in between
        for (int i = 0; i < 200 && count(104) == 0; i++) Thread.sleep(20);
        // The loop above sleeps without idling the main looper, for at most 200 × 20 ms = 4 s, so
        // events from finished pages stay queued while the edit stops the download.
        shadowOf(a).clickMenuItem(R.id.action_edit);
        grid.performItemClick(cell, 0, 0);
        shadowOf(a).clickMenuItem(R.id.action_edit_finish);
        // Lets the queued page events run; they must not bring back a count, files or progress.
        settle(300);
        assertEquals(0, dir(104).list().length);
        assertEquals(0, count(104));
        assertEquals(0, ((ProgressBar) cell.findViewById(R.id.magProgress)).getProgress());
        assertEquals(a.getString(R.string.state_default), state(cell));

        // A new tap starts from page 0 and fetches all 6 pages.
        grid.performItemClick(cell, 0, 0);
        assertTrue(waitFor(() -> state(cell).equals(a.getString(R.string.state_read))));
        assertTrue(onDisk(104, 0, 6));
        c.pause().stop().destroy();
    }
}
