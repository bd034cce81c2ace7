/*
 * A list of MagazineData that moves magazines between JSON, the magazine table and cover storage.
 * The JSON constructor parses the items, and saveMagazines replaces the whole table with the
 * list's contents. The two static queries rebuild lists from rows, and downloadCovers fetches the
 * small cover of every stored magazine on a background thread.
 */
package lb.android.albert.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import lb.android.albert.MainApp;
import lb.android.albert.MyApp;
import lb.android.albert.utils.DbWrapper;
import lb.android.shared.security.LBSecurity;
import lb.android.shared.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * List of magazines
 */
public class MagazineList extends ArrayList<MagazineData> {

    public MagazineList() {

    }

    /**
     * Creates array from json
     *
     * @param jslist
     * @throws org.json.JSONException
     */
    public MagazineList(JSONArray jslist) throws JSONException {
        // Items are parsed into a separate list and copied in only after all of them succeed; a
        // JSONException from any item ends the constructor with an exception.
        ArrayList<MagazineData> list = new ArrayList<MagazineData>();

        for (int i = 0; i < jslist.length(); i++) {
            list.add(new MagazineData(jslist.getJSONObject(i)));
        }

        this.clear();
        this.addAll(list);
    }

    /**
     * Saves magazine list to database
     */
    public void saveMagazines() {
        DbWrapper.db.beginTransaction();
        // An empty where clause deletes every row, so magazines missing from this list disappear
        // from the table.
        DbWrapper.db.delete(MagazineData.TABLE_MAGAZINE, "", new String[]{});
        try {
            ContentValues values;
            for (MagazineData temp : this) {
                values = new ContentValues();
                temp.fillContentValues(values);
                DbWrapper.db.insert(MagazineData.TABLE_MAGAZINE, null, values);
            }
            // Without this call, the finally block rolls back the inserts and also the delete
            // above, because both run inside the same transaction.
            DbWrapper.db.setTransactionSuccessful();
        } finally {
            DbWrapper.db.endTransaction();
        }
    }

    /**
     * Fetches magazines from db
     * @param limit size of collection. 0 is unlimited
     * @return
     * @throws Exception
     */
    public static MagazineList getMagazines(int limit) throws Exception {
        // Newest first. Example: limit 3 appends LIMIT 3, while limit 0 appends nothing and
        // returns all rows.
        Cursor c = DbWrapper.db.rawQuery("SELECT * FROM " + MagazineData.TABLE_MAGAZINE + " ORDER BY " + MagazineData.MAG_DATE_PUBLISHED+" DESC " +
                (limit == 0 ? "" : " LIMIT " + limit), null);
        MagazineList list = new MagazineList();
        MagazineData tmp = null;

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                tmp = new MagazineData(c);
                list.add(tmp);
                c.moveToNext();
            }
        }
        if (c != null) c.close();
        // Returns an empty list, not null, when no rows match.
        return list;
    }

    /**
     * Returns list of all downloading magazines
     * @return
     */
    public static MagazineList getDownloadingMagazines() {
        // Matches rows whose flag was set to 1 by fillContentValues or savePageDownloadedCount.
        Cursor c = DbWrapper.db.rawQuery("SELECT * FROM " + MagazineData.TABLE_MAGAZINE + " WHERE " + MagazineData.MAG_DOWNLOADING + "=1", null);
        MagazineList list = new MagazineList();
        MagazineData tmp = null;

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                tmp = new MagazineData(c);
                list.add(tmp);
                c.moveToNext();
            }
        }
        if (c != null) c.close();
        return list;
    }

    /**
     * Downloads small cover images of all magazines
     * stored in the database
     */
    public static void downloadCovers() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MainApp.logi("[MAGAZINES] downloading all small covers");
                    // Reads every stored magazine, so saveMagazines must have run before covers
                    // for new magazines can be fetched.
                    MagazineList list = MagazineList.getMagazines(0);
                    String basePath = MainApp.getStoragePath(MyApp.getAppContext());
                    for (MagazineData m : list) {
                        // Each cover is stored in the magazines folder under the MD5 hash of its
                        // URL; an exception at any step ends the loop and is only printed.
                        Utils.downloadFileIfRequired(LBSecurity.CreateHash_MD5(m.getSmallCoverUrl()),
                                basePath + "/magazines",
                                m.getSmallCoverUrl());
                    }
                    MainApp.logi("[MAGAZINES] downloading all small covers FINISHED");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
