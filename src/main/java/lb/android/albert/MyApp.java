package lb.android.albert;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the classes that have none at hand.
 */
public class MyApp extends Application
{

    /**
     * Null until onCreate has run; the application context outlives every activity.
     */
    private static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext()
    {
        return context;
    }
}
