/*
 * Checks that a started MainActivity has set up the application context and the database, and that
 * its tab strip shows the five section titles in order, upper-cased in the default locale.
 */
package lb.android.albert.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

import lb.android.albert.AppTest;
import lb.android.albert.MainApp;
import lb.android.albert.R;
import lb.android.albert.utils.DbWrapper;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsFiveTabTitles() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted to the main looper, so the tab strip is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(MainApp.applicationContext);
        assertNotNull(DbWrapper.db);
        List<String> titles = new ArrayList<>();
        collectTexts(activity.findViewById(R.id.sliding_tabs), titles);
        List<String> expected = new ArrayList<>();
        for (int id : new int[]{R.string.section_home, R.string.section_recipes, R.string.section_archive,
                R.string.section_shopping, R.string.section_flyers}) {
            // The titles are expected upper-cased with the same default locale the strip uses.
            expected.add(activity.getString(id).toUpperCase(Locale.getDefault()));
        }
        assertEquals(expected, titles);
    }

    /**
     * Walks the view tree depth-first in child order and adds the text of each TextView. Views
     * that are neither a TextView nor a ViewGroup add nothing.
     */
    static void collectTexts(View v, List<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
        }
    }
}
