package lb.android.albert.data;

import android.content.ContentValues;
import android.database.Cursor;

import lb.android.albert.utils.DbWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One flyer row from the flyers table. It can be built from a cursor, from a database lookup by
 * id, or from the feed's JSON.
 */
public class FlyerData {

    public static final String TABLE_FLYERS = "flyers";
    public static final String FL_ID = "fl_id";
    public static final String FL_LIST_ID = "fl_list_id"; //Hypermarket/Supermarket...
    public static final String FL_NAME = "fl_name";
    public static final String FL_DESCR = "fl_descr";
    public static final String FL_PRICE_ORIG = "fl_po";
    public static final String FL_PRICE_NEW = "fl_pn";
    public static final String FL_DISCOUNT = "fl_dis";
    public static final String FL_VALIDITY = "fl_val";
    public static final String FL_THUMB_URL = "fl_tu";
    public static final String FL_IMG_URL = "fl_iu";

    /**
     * Flyer ID
     */
    public String id;

    /**
     * {@link FlyerManager}-id of list
     */
    public int listId;

    /**
     * name of flyer
     */
    public String name;

    /**
     * Short description of flyer
     */
    public String descr;

    /**
     * Original price of product
     */
    public String priceOrig;

    /**
     * New price of product
     */
    public String priceNew;

    /**
     * New price or discount
     */
    public String discount;

    /**
     * Validity information
     */
    public String validity;

    /**
     * URL for thumb
     */
    public String thumbUrl;

    /**
     * URL for big picture
     */
    public String imageUrl;


    /**
     * Create from cursor
     *
     * @param cursor data from database
     */
    public FlyerData(Cursor cursor) {
        loadFromCursor(cursor);
    }


    public FlyerData(String flyer_id) {
        Cursor data = DbWrapper.db.rawQuery("SELECT * FROM " + TABLE_FLYERS + " WHERE " + FL_ID + "=?", new String[]{flyer_id});
        // With no matching row the fields keep their defaults: id stays null and listId stays 0.
        if (data.getCount() > 0) {
            //move to first item
            data.moveToFirst();
            this.loadFromCursor(data);
        }
        data.close();
    }

    /**
     * Create from JS object
     *
     * @param jsdata   JS object with data
     * @param list     id of the list the flyer belongs to
     * @param validity validity used when the flyer has none of its own
     * @throws JSONException
     */
    public FlyerData(JSONObject jsdata, int list, String validity) throws JSONException {
        this.listId = list;
        id = jsdata.getString("id");
        name = jsdata.getString("nazev");
        descr = jsdata.getString("popis");
        priceOrig = jsdata.getString("cena_puvodni");
        priceNew = jsdata.getString("cena_nova");
        discount = jsdata.getString("sleva");
        String flyerValidity = "";
        try {
            // A missing or non-string "platnost_vlastni" throws, and the catch leaves
            // flyerValidity empty, so the list's validity is used.
            flyerValidity = jsdata.getString("platnost_vlastni");
        } catch (Exception e) {
            //silently ignore
        }
        //if flyer has own validity, use that
        //if not, use supplied
        if (flyerValidity.equals("")) {
            this.validity = validity;
        } else {
            this.validity = flyerValidity;
        }
        thumbUrl = jsdata.getString("obrazek_maly");
        imageUrl = jsdata.getString("obrazek_velky");
    }

    /**
     * load data from cursor
     *
     * @param c cursor positioned on a flyer row
     */
    private void loadFromCursor(Cursor c) {
        // Callers must have already moved the cursor onto a row. Only an empty cursor is rejected
        // here, not a cursor positioned before the first row.
        if (c == null || c.getCount() == 0) {
            throw new NullPointerException("Empty cursor");
        }
        id = c.getString(c.getColumnIndexOrThrow(FL_ID));
        listId = c.getInt(c.getColumnIndexOrThrow(FL_LIST_ID));
        name = c.getString(c.getColumnIndexOrThrow(FL_NAME));
        descr = c.getString(c.getColumnIndexOrThrow(FL_DESCR));
        priceOrig = c.getString(c.getColumnIndexOrThrow(FL_PRICE_ORIG));
        priceNew = c.getString(c.getColumnIndexOrThrow(FL_PRICE_NEW));
        discount = c.getString(c.getColumnIndexOrThrow(FL_DISCOUNT));
        validity = c.getString(c.getColumnIndexOrThrow(FL_VALIDITY));
        thumbUrl = c.getString(c.getColumnIndexOrThrow(FL_THUMB_URL));
        imageUrl = c.getString(c.getColumnIndexOrThrow(FL_IMG_URL));
    }

    /**
     * Fill supplied content values
     *
     * @param values values
     */
    public void fillContentValues(ContentValues values) {
        values.put(FL_ID, id);
        values.put(FL_LIST_ID, listId);
        values.put(FL_NAME, name);
        values.put(FL_DESCR, descr);
        values.put(FL_PRICE_ORIG, priceOrig);
        values.put(FL_PRICE_NEW, priceNew);
        values.put(FL_DISCOUNT, discount);
        values.put(FL_VALIDITY, validity);
        values.put(FL_THUMB_URL, thumbUrl);
        values.put(FL_IMG_URL, imageUrl);
    }

    /**
     * Save into DB
     */
    public void save() {
        ContentValues cv = new ContentValues();
        this.fillContentValues(cv);
        // This is a plain insert. FL_ID is the primary key, so a second flyer with the same id
        // fails to insert, and the call does not throw.
        DbWrapper.db.insert(TABLE_FLYERS, null, cv);
    }

}
