/*
 * Opens the app's single writable database on the first getInstance call. On first creation it has
 * five data classes each create their tables in the same database. The static db stays null until
 * getInstance has run.
 */
package lb.android.albert.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import lb.android.albert.MyApp;
import lb.android.albert.data.FlyerManager;
import lb.android.albert.data.MagazineData;
import lb.android.albert.data.RecipeData;
import lb.android.albert.data.ShoppingData;
import lb.android.albert.data.ShoppingList;

/**
 * Opens the app's database once; the data classes use the static db.
 */
public class DbWrapper extends SQLiteOpenHelper {

    private static final String DB_NAME = "albert.db";
    private static final int DB_VERSION = 1;

    public static SQLiteDatabase db;
    private static DbWrapper instance;

    private DbWrapper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DbWrapper getInstance() {
        // The check is on db rather than instance, so a helper is made only while no database is
        // open.
        if (db == null) {
            // This needs MyApp.onCreate to have stored the context first.
            instance = new DbWrapper(MyApp.getAppContext());
            db = instance.getWritableDatabase();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        MagazineData.createDb(db);
        RecipeData.createDb(db);
        ShoppingList.createDb(db);
        ShoppingData.createDb(db);
        FlyerManager.createDb(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade runs the same table creation again and drops no table.
        onCreate(db);
    }
}
