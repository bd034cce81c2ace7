package lb.android.albert;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lb.android.albert.utils.DbWrapper;

/**
 * Base of the app's tests: each test gets a new application, so the once-per-process setup and
 * the database handle are cleared before it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetProcessState() {
        MainApp.applicationContext = null;
        DbWrapper.db = null;
    }
}
