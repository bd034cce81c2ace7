/*
 * Runs the app end to end and records its screens. The data folder comes from the data.dir system
 * property or stubs/data, and external storage is marked mounted so the app stores files there.
 * After MainActivity is set up, the test waits until magazines have loaded, recipes exist and a
 * flyer refresh time is stored. It then visits each pager page, prints its visible texts and saves
 * a PNG of the whole window for it.
 */
package lb.android.albert;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import lb.android.albert.activity.MainActivity;
import lb.android.albert.ui.MagazineCell;
import lb.android.albert.utils.Prefs;

/**
 * The app's start here, with Robolectric as its host: the stand-in content server with the example
 * data, then MainActivity, run until the loads have ended. Prints what each tab shows and writes a
 * screenshot of each to target/screens. Not part of the test run: `mvn -B -ntp test -Dtest=StartApp`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        serve(new File(System.getProperty("data.dir", "stubs/data")));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The three conditions cover the three loads. waitFor gives up after about 20 s, and its
        // result is ignored here, so a slow load still goes on to the screenshots.
        waitFor(() -> !MainApp.isLoadingMagazines && !MainApp.allRecipes.isEmpty()
                && Prefs.getLastRefresh("flyers", activity) > 0);
        settle(3000); // covers and images arrive

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            settle(500);
            // FragmentPagerAdapter tags each page's fragment as "android:switcher:<pager
            // id>:<position>", so this finds the fragment of page i.
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
            StringBuilder texts = new StringBuilder();
            collectShownTexts(f.getView(), texts);
            System.out.println("== " + pager.getAdapter().getPageTitle(i) + "\n" + texts);

            View decor = activity.getWindow().getDecorView();
            // Drawing the decor view includes the action bar and tabs. With the configured 360 by
            // 640 dp screen at xhdpi (2 px per dp), the window is up to 720 by 1280 pixels.
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            File png = new File(dir, "tab-" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screenshot: " + png);
        }
    }

    /**
     * Walks the view tree depth-first and skips any view that isn't shown. A MagazineCell adds its
     * title in brackets, a TextView with text adds that text with newlines turned into spaces, and
     * other ViewGroups are searched child by child. A MagazineCell that is a ViewGroup therefore
     * also lists its inner texts after the title.
     */
    static void collectShownTexts(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof MagazineCell) out.append("   [").append(((MagazineCell) v).data.title).append("]\n");
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("   ").append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectShownTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
