/*
 * Tests MainApp's static helpers under Robolectric: the refresh-age check against Prefs times, the
 * choice of storage folder by the external storage state, the two error dialogs and the language
 * switch. AppTest's @Before gives each test fresh process state.
 */
package lb.android.albert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import lb.android.albert.utils.Prefs;

public class MainAppTest extends AppTest {

    @Test
    public void isOverTimeOnlyWhenMoreThanTheLimitPassed() throws Exception {
        // A name that was never saved reads as 0, decades behind now, so it is past a one-hour
        // limit.
        assertTrue(MainApp.isOverTime("never", 3600));
        while (System.currentTimeMillis() % 1000 > 700) Thread.sleep(20);
        // The loop above waits until the current second is at most 700 ms old, so the save and the
        // checks fall in the same whole second.
        Prefs.saveLastRefresh("mags", MyApp.getAppContext());
        // Zero seconds have passed, which is not more than 0 but is more than -1.
        assertFalse(MainApp.isOverTime("mags", 0));
        assertTrue(MainApp.isOverTime("mags", -1));
    }

    @Test
    public void storagePathIsExternalOnlyWhenMountedReadWrite() {
        Context c = MyApp.getAppContext();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(c.getExternalFilesDir(null).getAbsolutePath(), MainApp.getStoragePath(c));
        // Read-only external storage doesn't count, so the internal files folder is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertEquals(c.getFilesDir().getAbsolutePath(), MainApp.getStoragePath(c));
    }

    @Test
    public void dialogsShowTheirTextsAndOnlyCriticalErrorClosesTheActivity() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog is requested from a thread other than the main one; confirmLatest idles the
        // main looper before it looks for the dialog.
        Thread background = new Thread(() -> MainApp.showConnectionError(a));
        background.start();
        background.join();
        AlertDialog d = confirmLatest(a, R.string.connectionFailedTitle, R.string.connectionFailedText);
        // Pressing OK on the connection dialog dismisses it but leaves the activity running.
        assertFalse(d.isShowing() || a.isFinishing());
        MainApp.showCriticalError(a, R.string.dwnlCountExceededTitle, R.string.dwnlCountExceededText);
        confirmLatest(a, R.string.dwnlCountExceededTitle, R.string.dwnlCountExceededText);
        // Only the critical error's OK finishes the activity.
        assertTrue(a.isFinishing());
    }

    private static AlertDialog confirmLatest(Activity a, int title, int message) {
        // Runs what was posted to the main thread so the dialog is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(title), shadowOf(d).getTitle().toString());
        assertEquals(a.getString(message), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the button's click handler finish before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    @Test
    public void changeLanguageSetsTheLocaleEverywhere() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The setup runs before the language change.
        MainApp.initialSetup(a);
        Locale old = Locale.getDefault(), ar = new Locale("ar", "QA");
        try {
            MainApp.changeLanguage(a);
            assertEquals(ar, Locale.getDefault());
            // Both the activity's resources and the application context's resources must carry the
            // new locale.
            assertEquals(ar, a.getResources().getConfiguration().locale);
            assertEquals(ar, MyApp.getAppContext().getResources().getConfiguration().locale);
        } finally {
            // Restores the JVM default locale so that later tests aren't affected.
            Locale.setDefault(old);
        }
    }
}
