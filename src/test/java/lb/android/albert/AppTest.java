package lb.android.albert;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import lb.android.albert.utils.DbWrapper;

/**
 * Base of the app's tests: each test gets a new application, so the once-per-process setup and
 * the database handle are cleared before it. A test class may start the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static ContentServer server;

    /**
     * MainApp and DbWrapper hold static state that would otherwise carry the previous test's
     * application and database into this one.
     */
    @Before
    public void resetProcessState() {
        MainApp.applicationContext = null;
        DbWrapper.db = null;
        MainApp.isLoadingMagazines = false;
        MainApp.isLoadingRecipes = false;
        MainApp.allRecipes = new lb.android.albert.data.RecipeList();
    }

    /** Starts the stand-in on port 80, where the app's host names point, serving dataDir. */
    protected static ContentServer serve(File dataDir) throws IOException {
        // Created once per test class and reused. Only the data folder and the request log change
        // between calls.
        if (server == null) server = new ContentServer(80, dataDir);
        server.dataDir = dataDir;
        // Cleared under the list's own lock, as the list is also used from other threads.
        synchronized (server.requests) {
            server.requests.clear();
        }
        return server;
    }

    @AfterClass
    public static void stopServer() {
        // Frees port 80 so the next test class can bind it.
        if (server != null) server.stop();
        server = null;
    }

    /** Lets the main looper and the loading threads run until cond holds (20 s at most). */
    public static boolean waitFor(BooleanSupplier cond) {
        // Each round runs the main looper's tasks due in the next 20 ms, then sleeps in real time
        // so the background threads get ahead.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) return true;
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return false;
    }

    /** Lets them run for the given time. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Waits in real time, so the looper keeps being idled throughout.
        waitFor(() -> System.currentTimeMillis() > end);
    }
}
