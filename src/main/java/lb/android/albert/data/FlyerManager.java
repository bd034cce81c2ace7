/*
 * Downloads four flyer lists from a web export, stores them in the flyers table and keeps their
 * images on local storage. loadFromWeb works on its own thread: it fetches an index object, then,
 * for each of the four keys, fetches that list's file, parses it into a FlyersList, replaces that
 * list's rows and saves its title in Prefs under the list id. Once all four are done, it records
 * the refresh time, posts FlyersReloadedEvent and calls startDownloadingImages. That method reads
 * the lists back from the database, so the saves must come first.
 */
package lb.android.albert.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

import lb.android.albert.MainApp;
import lb.android.albert.MyApp;
import lb.android.albert.utils.ApiWrapper;
import lb.android.albert.utils.DbWrapper;
import lb.android.albert.utils.MessageEvent;
import lb.android.albert.utils.Prefs;
import lb.android.shared.security.LBSecurity;
import lb.android.shared.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to data related to flyers
 */
public class FlyerManager {

    /**
     * Keys of the index object; each one names an object whose file value is appended to the site
     * root and whose title value is saved as the list name.
     */
    private static final String KEY_HYPERMARKET = "hypermarket";
    private static final String KEY_SUPERMARKET = "supermarket";
    private static final String KEY_HYPERMARKET_CAT = "hypermarket_katalog";
    private static final String KEY_SUPERMARKET_CAT = "supermarket_katalog";

    /**
     * List ids written to FL_LIST_ID and used as Prefs keys; a list saved under one id must be
     * read back with the same id.
     */
    public static final int HYPERMARKET_ID = 1;
    public static final int SUPERMARKET_ID = 2;
    public static final int HYPERMARKET_CAT_ID = 3;
    public static final int SUPERMARKET_CAT_ID = 4;

    public FlyersList hypermarket;
    public FlyersList supermarket;
    public FlyersList hyperCat;
    public FlyersList superCat;

    /**
     * ArrayList of FlyerData that also carries the list id and the list-wide validity; the
     * no-argument form leaves listId 0 and validity null, and startDownloadingImages uses it as a
     * plain container.
     */
    public static class FlyersList extends ArrayList<FlyerData> {
        public String validity;
        public int listId;

        public FlyersList() {

        }

        /**
         * Loads every row whose FL_LIST_ID equals list_id, and no rows gives an empty list;
         * validity stays null because each row carries its own.
         */
        public FlyersList(int list_id) {
            this.listId = list_id;
            Cursor data = DbWrapper.db.rawQuery("SELECT * FROM " + FlyerData.TABLE_FLYERS + " WHERE " + FlyerData.FL_LIST_ID + "=" + list_id, new String[]{});
            if (data.getCount() > 0) {
                //move to first item
                data.moveToFirst();
                while (!data.isAfterLast()) {
                    //process
                    this.add(new FlyerData(data));
                    data.moveToNext();
                }
            }
            data.close();
        }

        /**
         * Reads the list-wide validity first because each FlyerData falls back to it when its own
         * validity is empty; a missing key in any item throws JSONException and no list is
         * returned.
         */
        public FlyersList(JSONObject jsdata, int listId) throws JSONException {
            this.listId = listId;
            validity = jsdata.getString("platnost");
            JSONArray items = jsdata.getJSONArray("data");
            for (int i = 0; i < items.length(); i++) {
                JSONObject flData = items.getJSONObject(i);
                //add new flyerdata, pass validity to reuse if necessary
                this.add(new FlyerData(flData, listId, validity));
            }
        }

        public void save() {
            DbWrapper.db.beginTransaction();
            // Removes only this list's old rows, so the other lists keep theirs; because FL_ID is
            // the primary key, an id still held by another list cannot be inserted again, and
            // insert returns -1 for it.
            DbWrapper.db.delete(FlyerData.TABLE_FLYERS, FlyerData.FL_LIST_ID + "=?", new String[]{"" + listId});
            for (FlyerData x : this) {
                x.save();
            }
            // Marks success so that endTransaction commits the delete and all the inserts
            // together.
            DbWrapper.db.setTransactionSuccessful();
            DbWrapper.db.endTransaction();
        }
    }

    public FlyerManager() {

    }

    /**
     * Returns at once, and the network and database work runs on a new thread; if the index cannot
     * be fetched, nothing is saved, no refresh time is written and no event is posted.
     */
    public void loadFromWeb(final Context context) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                JSONObject urls = ApiWrapper.getFlyerJson("http://www.flyers.example/aktualni-letaky/export.json");
                if (urls != null) {
                    //hypermarket
                    try {
                        // Each list has its own try block, so a failure in one does not stop the
                        // next; any exception here, including one from a null hyperData, comes
                        // before hy.save, so the list's previous rows stay in the table.
                        JSONObject hyperData = ApiWrapper.getFlyerJson("http://www.flyers.example" + urls.getJSONObject(KEY_HYPERMARKET).getString("file"));
                        // The list stored in the database and the name saved to Prefs must use
                        // the same id.
                        FlyersList hy = new FlyersList(hyperData, HYPERMARKET_ID);
                        hy.save();
                        Prefs.saveFlyerListName(HYPERMARKET_ID, urls.getJSONObject(KEY_HYPERMARKET).getString("title"), context);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // After a failure the stored name becomes empty, while that list's old
                        // rows are left untouched.
                        Prefs.saveFlyerListName(HYPERMARKET_ID, "", context);
                    }

                    //supermarket
                    try {
                        JSONObject tmpData = ApiWrapper.getFlyerJson("http://www.flyers.example" + urls.getJSONObject(KEY_SUPERMARKET).getString("file"));
                        FlyersList tmp = new FlyersList(tmpData, SUPERMARKET_ID);
                        tmp.save();
                        Prefs.saveFlyerListName(SUPERMARKET_ID, urls.getJSONObject(KEY_SUPERMARKET).getString("title"), context);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Prefs.saveFlyerListName(SUPERMARKET_ID, "", context);
                    }

                    //hyper cat
                    try {
                        JSONObject tmpData = ApiWrapper.getFlyerJson("http://www.flyers.example" + urls.getJSONObject(KEY_HYPERMARKET_CAT).getString("file"));
                        FlyersList tmp = new FlyersList(tmpData, HYPERMARKET_CAT_ID);
                        tmp.save();
                        Prefs.saveFlyerListName(HYPERMARKET_CAT_ID, urls.getJSONObject(KEY_HYPERMARKET_CAT).getString("title"), context);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Prefs.saveFlyerListName(HYPERMARKET_CAT_ID, "", context);
                    }

                    //supermarket cat
                    try {
                        JSONObject tmpData = ApiWrapper.getFlyerJson("http://www.flyers.example" + urls.getJSONObject(KEY_SUPERMARKET_CAT).getString("file"));
                        FlyersList tmp = new FlyersList(tmpData, SUPERMARKET_CAT_ID);
                        tmp.save();
                        Prefs.saveFlyerListName(SUPERMARKET_CAT_ID, urls.getJSONObject(KEY_SUPERMARKET_CAT).getString("title"), context);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Prefs.saveFlyerListName(SUPERMARKET_CAT_ID, "", context);
                    }

                    MainApp.logv("Flyers loading finished");
                    // Written whenever the index was fetched, even if some of the four lists
                    // failed.
                    Prefs.saveLastRefresh("flyers", MyApp.getAppContext());
                    EventBus.getDefault().post(new MessageEvent.FlyersReloadedEvent());

                    // Comes after all the saves because the image thread reads the lists back from
                    // the database.
                    FlyerManager.this.startDownloadingImages();

                } else {
                    MainApp.logv("Flyers ERROR");
                }
            }
        }).start();

    }

    public void loadAllLists() {
        hypermarket = new FlyersList(HYPERMARKET_ID);
        supermarket = new FlyersList(SUPERMARKET_ID);
        hyperCat = new FlyersList(HYPERMARKET_CAT_ID);
        superCat = new FlyersList(SUPERMARKET_CAT_ID);
    }

    /**
     * Keeps the flyers folder in step with the stored flyers: each image is stored under the MD5
     * hash of its URL, files that match no current image are deleted, and current images are
     * downloaded when required. Example: the folder holds a, b and c, and the current flyers hash
     * to a and c; a and c are blanked in toRemove, so only b is deleted.
     */
    public void startDownloadingImages() {
        final FlyerManager fm = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reloads from the database on this thread, replacing this manager's four public
                // list fields.
                fm.loadAllLists();
                FlyersList bigArray = new FlyersList();
                bigArray.addAll(fm.hypermarket);
                bigArray.addAll(fm.supermarket);
                bigArray.addAll(fm.hyperCat);
                bigArray.addAll(fm.superCat);

                String basePath = MainApp.getStoragePath(MyApp.getAppContext()) + "/flyers";
                File f = new File(basePath);
                String[] toRemove = f.list();
                // File.list returns null when the folder does not exist or cannot be read; an
                // empty array then means there is nothing to delete.
                if (toRemove == null) toRemove = new String[]{};

                for (FlyerData fd : bigArray) {
                    String hashThumb = LBSecurity.CreateHash_MD5(fd.thumbUrl);
                    String hashBig = LBSecurity.CreateHash_MD5(fd.imageUrl);
                    //keep both images of this flyer
                    for (int i = toRemove.length - 1; i >= 0; i--) {
                        if (toRemove[i].equals(hashThumb) || toRemove[i].equals(hashBig)) {
                            toRemove[i] = "";
                        }
                    }
                    MainApp.logv("[FLYER] Downloading image for " + fd.id);
                    // Uses the same hash as the keep check above, so the file names written here
                    // are the ones the next run compares against.
                    Utils.downloadFileIfRequired(LBSecurity.CreateHash_MD5(fd.thumbUrl), basePath, fd.thumbUrl);
                    Utils.downloadFileIfRequired(LBSecurity.CreateHash_MD5(fd.imageUrl), basePath, fd.imageUrl);
                }

                //remove old flyers
                MainApp.logv("DELETING old flyers");
                for (String removef : toRemove) {
                    if (removef.equals("")) continue;
                    File f1 = new File(basePath, removef);
                    f1.delete();
                }
                MainApp.logv("DELETING finished");

            }
        }).start();
    }

    /**
     * Drops any existing table first, so calling this discards all stored flyers; the TEXT PRIMARY
     * KEY allows one row per flyer id across all four lists.
     */
    public static void createDb(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + FlyerData.TABLE_FLYERS);
        db.execSQL("CREATE TABLE " + FlyerData.TABLE_FLYERS + " (" +
                FlyerData.FL_ID + " TEXT PRIMARY KEY, " +
                FlyerData.FL_LIST_ID + " INTEGER," +
                FlyerData.FL_NAME + " TEXT," +
                FlyerData.FL_DESCR + " TEXT," +
                FlyerData.FL_PRICE_ORIG + " TEXT," +
                FlyerData.FL_PRICE_NEW + " TEXT," +
                FlyerData.FL_DISCOUNT + " TEXT," +
                FlyerData.FL_VALIDITY + " TEXT," +
                FlyerData.FL_THUMB_URL + " TEXT," +
                FlyerData.FL_IMG_URL + " TEXT" + ");");
    }

}
