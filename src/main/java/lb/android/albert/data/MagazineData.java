/*
 * Holds one magazine's metadata and download progress and maps it to the magazine table. Objects
 * come from a JSON item, a cursor row or a lookup by id. fillContentValues writes every column for
 * full inserts, while savePageDownloadedCount updates only the downloaded page count and the
 * downloading flag of an existing row. getState combines that flag with the page counts, and the
 * URL and path helpers build locations from the magazine id.
 */
package lb.android.albert.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import lb.android.albert.MainApp;
import lb.android.albert.utils.DbWrapper;
import lb.android.shared.utils.IoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MagazineData {
    public static final String TABLE_MAGAZINE = "magazine";


    public static final String MAG_ID = "mag_id";
    public static final String MAG_TITLE = "mag_title";
    public static final String MAG_DATE_PUBLISHED = "mag_date_pub";
    public static final String MAG_DOWNLOADING = "mag_downloading";
    public static final String MAG_PAGES_TOTAL = "mag_pages_total";
    public static final String MAG_PAGES_DWNL = "mag_pages_dwnl";

    //download states
    public static final int STATE_DEFAULT = 0x01;
    public static final int STATE_DOWNLOADING = 0x02;
    public static final int STATE_DOWNLOADED = 0x03;

    public int id;
    public String title;
    public int pageCount = 0;
    public int pagesDownloaded = 0;
    /**
     * Seconds since the epoch, and 0 when the JSON date could not be parsed.
     */
    public int datePublished;

    public boolean isDownloading = false;
    public boolean isMarkedToRemove = false;

    public MagazineData(Cursor cursor) {
        loadFromCursor(cursor);
    }

    /**
     * Create from JSONObject
     *
     * @param jsdata JS object with data
     * @throws org.json.JSONException
     */
    public MagazineData(JSONObject jsdata) throws JSONException {
        id = jsdata.getInt("docid");
        title = jsdata.getString("title");
        pageCount = jsdata.getInt("pages_total");

        String tmpString = jsdata.getString("date_publish");
        try {
            Date d = MainApp.dateFormat.parse(tmpString);
            // Milliseconds are divided by 1000 to match the seconds stored in MAG_DATE_PUBLISHED.
            datePublished = (int) (d.getTime() / 1000);
        } catch (ParseException e) {
            e.printStackTrace();
            datePublished = 0;
        }
    }

    /**
     * When no row matches, the fields keep their defaults (id 0, title null) rather than throwing.
     */
    public MagazineData(int magId) {
        Cursor c = DbWrapper.db.rawQuery("SELECT * FROM " + TABLE_MAGAZINE + " WHERE " + MAG_ID + "=" + magId, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            loadFromCursor(c);
        }
        c.close();
    }


    protected void loadFromCursor(Cursor c) {
        // The cursor must already be positioned on a row; a null or empty cursor throws
        // NullPointerException, which the lookup constructors avoid by checking the count first.
        if (c == null || c.getCount() == 0) {
            throw new NullPointerException("Empty cursor");
        }
        id = c.getInt(c.getColumnIndexOrThrow(MAG_ID));
        title = c.getString(c.getColumnIndexOrThrow(MAG_TITLE));
        pageCount = c.getInt(c.getColumnIndexOrThrow(MAG_PAGES_TOTAL));
        pagesDownloaded = c.getInt(c.getColumnIndexOrThrow(MAG_PAGES_DWNL));
        datePublished = c.getInt(c.getColumnIndexOrThrow(MAG_DATE_PUBLISHED));
        // Any stored value other than 1 reads as not downloading.
        isDownloading = (c.getInt(c.getColumnIndexOrThrow(MAG_DOWNLOADING)) == 1);
    }

    public void fillContentValues(ContentValues v) {
        v.put(MAG_ID, id);
        v.put(MAG_TITLE, title);
        v.put(MAG_PAGES_TOTAL, pageCount);
        v.put(MAG_PAGES_DWNL, pagesDownloaded);
        v.put(MAG_DATE_PUBLISHED, datePublished);
        v.put(MAG_DOWNLOADING, isDownloading ? 1 : 0);
    }

    public String getSmallCoverUrl() {
        return "http://magazines.example/data/doc_images/" + this.id + "/" + MainApp.smallCoverFile;
    }

    public String getPageUrl(String pname) {
        return "http://magazines.example/data/doc_images/" + this.id + "/" + pname;
    }

    /**
     * Returns page's relative path
     *
     * @return
     */
    public String getPageSubPath() {
        return "/magazines/" + id;
    }

    /**
     * Returns state of document
     *
     * @return
     */
    public int getState() {
        // The downloading flag takes priority over the page counts. Example: with pageCount 20,
        // pagesDownloaded 5 and the flag off, the result is STATE_DEFAULT; with pagesDownloaded 20
        // it is STATE_DOWNLOADED, and so is pageCount 0 with nothing downloaded.
        return ((isDownloading) ? STATE_DOWNLOADING : (pagesDownloaded < pageCount) ? STATE_DEFAULT : STATE_DOWNLOADED);
    }

    /**
     * Deletes downloaded contents of document.
     */
    public void deleteContent(Context c) {
        //delete contents of directory
        File f = new File(MainApp.getStoragePath(c) + getPageSubPath());
        if (f.exists() && f.isDirectory()) {
            // The small cover file name is passed along with the page folder of this magazine.
            IoUtils.deleteDirectory(f, new String[]{MainApp.smallCoverFile});
        }
        //reset downloaded page count
        this.pagesDownloaded = 0;
        // Also clears the downloading flag in the row, while the in-memory isDownloading keeps its
        // value.
        this.savePageDownloadedCount(0, false);
    }

    public boolean coverExists(String page, Context c) {
        File f = new File(MainApp.getStoragePath(c) + getPageSubPath(), page);
        // An empty file counts as missing.
        return (f.exists() && f.length() > 0);
    }

    /**
     * Returns year of magazine
     *
     * @return
     */
    public String getYear() {
        Calendar c = Calendar.getInstance();
        // Converts seconds back to milliseconds; the year follows the device's default time zone.
        c.setTime(new Date(datePublished * 1000L));
        return "" + c.get(Calendar.YEAR);
    }

    public void savePageDownloadedCount(int cnt, boolean isDownloading) {
        MainApp.logw("!! saving dwnl count; magid=" + id + ", cnt=" + cnt);
        ContentValues values = new ContentValues();
        // A count of -1 leaves the stored page count unchanged and updates only the flag; neither
        // field of this object changes here, so callers update them themselves.
        if (cnt != -1) values.put(MAG_PAGES_DWNL, cnt);
        // Written as text, but the INTEGER column stores it as the number 1 or 0, which the =1
        // query in MagazineList matches.
        values.put(MAG_DOWNLOADING, isDownloading ? "1" : "0");

        DbWrapper.db.update(TABLE_MAGAZINE, values, MAG_ID + "=?", new String[]{"" + this.id});
    }


    /**
     * Returns null when no row has this id; the cursor is closed on both paths.
     */
    public static MagazineData getFlyerById(int magId) {
        MagazineData ret = null;
        Cursor c = DbWrapper.db.rawQuery("SELECT * FROM " + MagazineData.TABLE_MAGAZINE + " WHERE " + MAG_ID + "=" + magId, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            ret = new MagazineData(c);
            c.close();
        } else if (c != null) c.close();

        return ret;
    }

    public static void createDb(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MAGAZINE);
        // The placeholders are filled in order: id as INTEGER PRIMARY KEY, title as TEXT, then
        // date, total pages, downloaded pages and flag as INTEGER; the old table is dropped first,
        // so all stored magazines are lost.
        db.execSQL("CREATE TABLE " + TABLE_MAGAZINE + String.format(" (%s INTEGER PRIMARY KEY, %s TEXT," +
                        "%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER);",
                MAG_ID, MAG_TITLE,
                MAG_DATE_PUBLISHED, MAG_PAGES_TOTAL, MAG_PAGES_DWNL, MAG_DOWNLOADING));
    }

    public static void printDbDump() {
    }
}
