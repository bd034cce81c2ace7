/*
 * Holds process-wide state in static fields and offers static helpers: one-time setup of device
 * flags, image loaders, date format, database wrapper and network receiver; locale switching;
 * choosing a storage directory; checking refresh intervals against saved timestamps; and showing
 * dialogs from any thread. initialSetup must run before code that reads applicationContext, db,
 * the loaders or MONTHS, and before changeLanguage, which dereferences applicationContext. Its
 * device flags and cover file name are recomputed on every call, but the rest runs only while
 * applicationContext is still null.
 */
package lb.android.albert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Environment;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import lb.android.albert.data.RecipeList;
import lb.android.albert.utils.DbWrapper;
import lb.android.albert.utils.Prefs;
import lb.android.shared.GenericApp;
import lb.android.shared.network.NetworkStateReceiver;
import lb.android.shared.utils.CachedImageLoader;

/**
 * Application-wide state and helpers.
 *
 */

public class MainApp extends GenericApp
{

    public static final String allRecipesLock = "";
    public static final String APP_LOG_NAME = "albert";

    /**
     * The constructor is protected, and the only instance is the one created when the class loads;
     * all state is static anyway.
     */
    protected MainApp()
    {
        // Exists only to defeat instantiation.
    }

    private static final MainApp INSTANCE = new MainApp();

    public static MainApp getInstance()
    {
        return INSTANCE;
    }

    public static Context applicationContext;
    public static boolean deviceRegistered = false;
    public static SimpleDateFormat dateFormat;
    public static String androidId;
    public static DbWrapper db = null;
    /**
     * Overwritten by every getStoragePath call.
     */
    public static String storagePath = "";
    /**
     * Default cover name; initialSetup replaces it on each call.
     */
    public static String smallCoverFile = "p-000-d.jpg";
    public static boolean isTablet = false;
    public static boolean isLandscape = false;
    public static CachedImageLoader magCoverLoader;
    public static CachedImageLoader recipeCoverLoader;
    public static CachedImageLoader flyerCoverLoader;
    public static boolean isLoadingMagazines = false;
    public static boolean isLoadingRecipes = false;
    public static String[] MONTHS = null;

    public static RecipeList allRecipes = new RecipeList();
    public static NetworkStateReceiver networkReceiver;

    public static void initialSetup(Context context)
    {
        // A tablet is anything whose is_phone resource is false.
        isTablet = ! context.getResources().getBoolean(R.bool.is_phone);
        isLandscape = context.getResources().getBoolean(R.bool.is_landscape);
        boolean isXXHDPI = false;

        // The is_xxhdpi lookup can fail, for instance when the resource is not defined; any
        // exception leaves the flag false.
        try
        {
            isXXHDPI = context.getResources().getBoolean(R.bool.is_xxhdpi);
        }
        catch (Exception e)
        {
            isXXHDPI = false;
        }
        // Tablets and non-XXHDPI phones get the "d" cover file; only XXHDPI phones get the "e"
        // one.
        if (isTablet)
        {
            smallCoverFile = "p-000-d.jpg";
        }
        else
        {
            smallCoverFile = isXXHDPI ? "p-000-e.jpg" : "p-000-d.jpg";
        }

        // Guard making the rest of setup run once per process.
        if (applicationContext == null)
        {
            applicationContext = context.getApplicationContext();
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            MainApp.logd("ANDROID ID: "
                + androidId);
            // Runs after applicationContext is assigned, since it is passed in here.
            Prefs.saveAndroidId(androidId, applicationContext);

            // magazines covers loader
            magCoverLoader = new CachedImageLoader(context, APP_LOG_NAME,
                "/magazines");

            // recipes covers loader
            recipeCoverLoader = new CachedImageLoader(context, APP_LOG_NAME,
                "/recipes");

            // news flyers
            flyerCoverLoader = new CachedImageLoader(context, APP_LOG_NAME,
                "/flyers");

            // Turns off HTTP connection reuse for the whole process through the standard system
            // property.
            System.setProperty("http.keepAlive", "false");
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // A fixed offset, so dates are formatted without any daylight-saving change.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+1"));
            db = DbWrapper.getInstance();
            MONTHS = MyApp.getAppContext().getResources().getStringArray(
                R.array.cz_months);
            networkReceiver = new NetworkStateReceiver(context.getApplicationContext());
        }
    }

    /**
     * Sets the process default locale and pushes a configuration holding only that locale into
     * three Resources objects: the application's, the activity's and its base context's.
     */
    public static void changeLanguage(Activity act)
    {
        MainApp.logw("CHANGING TO: ar");
        final Locale locale = new Locale("ar", "QA");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        applicationContext.getResources().getConfiguration().locale = locale;
        applicationContext.getResources().updateConfiguration(config,
            null);
        act.getResources().getConfiguration().locale = locale;
        act.getResources().updateConfiguration(config, null);
        act.getBaseContext().getResources().getConfiguration().locale = locale;
        act.getBaseContext().getResources().updateConfiguration(config,
            null);
    }

    /**
     * Chooses the app's external files directory when external storage is mounted read-write, and
     * the internal files directory otherwise.
     */
    public static String getStoragePath(Context c)
    {
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;

        storagePath = "";

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }
        else
        {
            // Something else is wrong. It may be one of many other states,
            // but all we need
            // to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        // A read-only mount counts as unavailable, so it also falls back to internal storage.
        if (!(mExternalStorageAvailable && mExternalStorageWriteable))
        {
            storagePath = c.getFilesDir().getAbsolutePath();
        }
        else
        {
            storagePath = c.getApplicationContext()
                .getExternalFilesDir(null).getAbsolutePath();
        }
        return storagePath;
    }

    /**
     * 
     * @param what
     *            Prefs identifier
     * @param timeInSecods
     *            Expected time in seconds
     * @return true if more than timeInSecods seconds passed since the last refresh of what
     */
    public static boolean isOverTime(String what, int timeInSecods)
    {
        // Seconds since the epoch, truncated to int to match the stored refresh time.
        int currentTime = (int) (System.currentTimeMillis() / 1000L);
        int prefsTime = Prefs.getLastRefresh(what, MyApp
            .getAppContext());

        logd("NOW: " + currentTime
            + ", prefs: "
            + prefsTime
            + ", diff = "
            + (currentTime - prefsTime));
        // Strictly greater: with now 1000, stored 900 and a limit of 100, the difference is 100,
        // so it returns false.
        return currentTime - prefsTime > timeInSecods;
    }

    public static void logd(String message)
    {
    }

    public static void loge(String message)
    {
    }

    public static void logi(String message)
    {
    }

    public static void logv(String message)
    {
    }

    public static void logw(String message)
    {
    }

    /**
     * Posts to the UI thread, so it can be called from background threads; the OK listener does
     * nothing, and pressing OK just closes the dialog.
     */
    public static void showInfo(final Activity context, final int titleId, final int msgId)
    {
        context.runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setMessage(msgId)
                    .setTitle(titleId)
                    .setPositiveButton(context.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {

                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Like showInfo, but pressing OK finishes the activity.
     */
    public static void showCriticalError(final Activity context, final int titleId,
        final int msgId)
    {
        context.runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setMessage(context.getString(msgId))
                    .setTitle(context.getString(titleId))
                    .setPositiveButton(context.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                context.finish();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Informational dialog only; the activity stays open.
     */
    public static void showConnectionError(final Activity context)
    {
        showInfo(context, R.string.connectionFailedTitle, R.string.connectionFailedText);
    }
}
