/*
 * Maps one recipe between three forms: a JSON object from a feed, a row of the recipe SQLite
 * table, and ContentValues for writing that row. Both constructors fill the same public fields and
 * then derive magNumberText from magNumber, so magNumber must be in the YY_M form for either to
 * succeed. fillContentValues is the one field-to-column mapping, used by save here and by
 * RecipeList.saveAll. createDb defines the matching schema and recreates the table from scratch.
 */
package lb.android.albert.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import lb.android.albert.MainApp;
import lb.android.albert.utils.DbWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class RecipeData 
{
	/**
	 * Primary key of the recipe row. save matches on it, and fillContentValues writes it, so
	 * inserted rows keep the id the feed gave.
	 */
	public int id;
	public String shoppingIngreds = "";
	public String magNumber = "";
	public String mealType = "";
	public String perex = "";
	public String preparation = "";
	public String mainIngreds = "";
	public String diff = "";
	public String occasion = "";
	public String photo = "";
	public String portions = "";
	public String duration = "";
	public String daytime = "";
	public String title = "";
	public String season = "";
	public String ingreds = "";
	public String locality = "";
	public String special = "";
	public String procedure = "";
	/**
	 * Only the Cursor constructor sets this, as true when the stored column equals 1. Recipes
	 * parsed from JSON start as not favourite.
	 */
	public boolean isFav = false;
	
	/**
	 * Display form of magNumber, for example the third month name followed by " 2014" for "14_3".
	 * It has no column and is recomputed by each constructor instead of being stored.
	 */
	public String magNumberText = "";
	
	/**
	 * Table and column names. createDb, fillContentValues and the Cursor constructor all use this
	 * same set, so renaming one here changes all three together.
	 */
	public static final String TABLE_RECIPE = "recipe";
	public static final String REC_ID = "rec_id";
	public static final String REC_SHOP_INGREDS = "rec_shop_ingreds";
	public static final String REC_MAG_NUMBER = "rec_mag_no";
	public static final String REC_MEAL = "rec_meal";
	public static final String REC_PEREX = "rec_perex";
	public static final String REC_PREP = "rec_prep";
	public static final String REC_MAIN_INGREDS = "rec_main_ingreds";
	public static final String REC_DIFF = "rec_diff";
	public static final String REC_OCCASION = "rec_occasion";
	public static final String REC_PHOTO = "rec_photo";
	public static final String REC_PORTIONS = "rec_portions";
	public static final String REC_DURATION = "rec_duration";
	public static final String REC_DAYTIME = "rec_daytime";
	public static final String REC_TITLE = "rec_title";
	public static final String REC_SEASON = "rec_season";
	public static final String REC_INGREDS = "rec_ingreds";
	public static final String REC_LOCALITY = "rec_locality";
	public static final String REC_SPECIAL = "rec_special";
	public static final String REC_PROCEDURE = "rec_procedure";	
	public static final String REC_IS_FAV = "rec_fav";
	
	/**
	 * Reached only through this() in the public constructors, so every instance starts with the
	 * field defaults above.
	 */
	private RecipeData() {
		super();
	}
	
	/**
	 * Each key is read with the throwing getters of org.json, so a missing key or a non-numeric
	 * recipeId raises JSONException and no object is produced.
	 */
	public RecipeData(JSONObject jsdata) throws JSONException {
		this();
		
		this.id = jsdata.getInt("recipeId");
		this.shoppingIngreds = jsdata.getString("shopping_ingreds");
		this.magNumber = jsdata.getString("mag_number");
		this.mealType = jsdata.getString("meal_type");
		this.perex = jsdata.getString("perex");
		this.preparation = jsdata.getString("preparation");
		this.mainIngreds = jsdata.getString("main_ingreds");
		this.diff = jsdata.getString("diff");
		this.occasion = jsdata.getString("occasion");
		this.photo = jsdata.getString("photo");
		this.portions = jsdata.getString("portions");
		this.duration = jsdata.getString("duration");
		this.daytime = jsdata.getString("daytime");
		this.title = jsdata.getString("title");
		this.season = jsdata.getString("season");
		this.ingreds = jsdata.getString("ingreds");
		this.locality = jsdata.getString("locality");
		this.special = jsdata.getString("special");
		this.procedure = jsdata.getString("procedure");
		
		// Runs after magNumber is set. A value with no number after the underscore makes
		// Integer.parseInt throw NumberFormatException here.
		this.magNumberText = getMagNumberText();
	}
	
	/**
	 * Reads the row the cursor currently points at, so the caller must first move it onto a valid
	 * row. A null or empty cursor is rejected with NullPointerException, and a missing column with
	 * IllegalArgumentException from getColumnIndexOrThrow.
	 */
	public RecipeData(Cursor c) {
		this();

		if (c==null || c.getCount()==0)
			throw new NullPointerException("Empty cursor");
		
		this.id = c.getInt(c.getColumnIndexOrThrow(REC_ID));
		this.shoppingIngreds = c.getString(c.getColumnIndexOrThrow(REC_SHOP_INGREDS));
		this.magNumber = c.getString(c.getColumnIndexOrThrow(REC_MAG_NUMBER));
		this.mealType = c.getString(c.getColumnIndexOrThrow(REC_MEAL));
		this.perex = c.getString(c.getColumnIndexOrThrow(REC_PEREX));
		this.preparation = c.getString(c.getColumnIndexOrThrow(REC_PREP));
		this.mainIngreds = c.getString(c.getColumnIndexOrThrow(REC_MAIN_INGREDS));
		this.diff = c.getString(c.getColumnIndexOrThrow(REC_DIFF));
		this.occasion = c.getString(c.getColumnIndexOrThrow(REC_OCCASION));
		this.photo = c.getString(c.getColumnIndexOrThrow(REC_PHOTO));
		this.portions = c.getString(c.getColumnIndexOrThrow(REC_PORTIONS));
		this.duration = c.getString(c.getColumnIndexOrThrow(REC_DURATION));
		this.daytime = c.getString(c.getColumnIndexOrThrow(REC_DAYTIME));
		this.title = c.getString(c.getColumnIndexOrThrow(REC_TITLE));
		this.season = c.getString(c.getColumnIndexOrThrow(REC_SEASON));
		this.ingreds = c.getString(c.getColumnIndexOrThrow(REC_INGREDS));
		this.locality = c.getString(c.getColumnIndexOrThrow(REC_LOCALITY));
		this.special = c.getString(c.getColumnIndexOrThrow(REC_SPECIAL));
		this.procedure = c.getString(c.getColumnIndexOrThrow(REC_PROCEDURE));
		this.isFav = c.getInt(c.getColumnIndexOrThrow(REC_IS_FAV))==1;
		
		this.magNumberText = getMagNumberText();
	}
	
	/**
	 * Puts every column, including the id and the favourite flag as 1 or 0, matching how the
	 * Cursor constructor reads them back. The caller supplies the ContentValues and keeps
	 * ownership of it.
	 */
	public void fillContentValues(ContentValues values) {
		values.put(REC_ID, id);
		values.put(REC_SHOP_INGREDS, shoppingIngreds);
		values.put(REC_MAG_NUMBER, magNumber);
		values.put(REC_MEAL, mealType);
		values.put(REC_PEREX, perex);
		values.put(REC_PREP, preparation);
		values.put(REC_MAIN_INGREDS, mainIngreds);
		values.put(REC_DIFF, diff);
		values.put(REC_OCCASION, occasion);
		values.put(REC_PHOTO, photo);
		values.put(REC_PORTIONS, portions);
		values.put(REC_DURATION, duration);
		values.put(REC_DAYTIME, daytime);
		values.put(REC_TITLE, title);
		values.put(REC_SEASON, season);
		values.put(REC_INGREDS, ingreds);
		values.put(REC_LOCALITY, locality);
		values.put(REC_SPECIAL, special);
		values.put(REC_PROCEDURE, procedure);
		values.put(REC_IS_FAV, isFav ? 1 : 0);
	}
	
	/**
	 * Updates the existing row whose rec_id equals id. It never inserts, so a recipe not yet in
	 * the table stays unsaved and no error is raised.
	 */
	public void save() {
		ContentValues values = new ContentValues();
		fillContentValues(values);
		
		DbWrapper.db.update(TABLE_RECIPE, values, REC_ID + '=' + this.id, null);
	}
	
	/**
	 * Both cover URLs are built from photo: the full image as photo plus .jpg, and the thumbnail
	 * with _thumb before the extension.
	 */
	public String getCoverUrl() {
		return "http://images.example/data/recipes_images/"+photo+".jpg";
	}
	
	public String getSmallCoverUrl() {
		return "http://images.example/data/recipes_images/"+photo+"_thumb.jpg";
	}
	
	// Magazine number has the form "YY_M"; turns it into "<month name> 20YY"
	private String getMagNumberText() {
		int i = magNumber.indexOf("_");
		int mNumber = Integer.parseInt( magNumber.substring(i+1) );
		
		return MainApp.MONTHS[mNumber-1]+ " 20"+ magNumber.substring(0,i);
	}
	
	/**
	 * Static twin of the private method, for callers that hold only the raw string. For "14_3", i
	 * is 2 and the month part parses to 3, so MONTHS[2] is joined with " 2014". A month of 0, or
	 * one above MONTHS.length, throws ArrayIndexOutOfBoundsException.
	 */
	public static String getMagNumberText(String magNumber) {
		int i = magNumber.indexOf("_");
		int mNumber = Integer.parseInt(magNumber.substring(i+1));
		
		return MainApp.MONTHS[mNumber-1]+ " 20"+ magNumber.substring(0,i);
	}
	
	
	/**
	 * Drops any existing recipe table first, so calling this discards all stored recipes and
	 * favourite flags. Because rec_id is INTEGER PRIMARY KEY, inserting a duplicate id fails for
	 * that row.
	 */
	public static void createDb(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECIPE);
		db.execSQL("CREATE TABLE "+TABLE_RECIPE+" ("+REC_ID+" INTEGER PRIMARY KEY, "+REC_SHOP_INGREDS+" TEXT,"+REC_MAG_NUMBER+" TEXT,"+REC_MEAL+" TEXT,"+REC_PEREX+" TEXT,"+REC_PREP+" TEXT,"+REC_MAIN_INGREDS+" TEXT,"+REC_DIFF+" TEXT,"+REC_OCCASION+" TEXT,"+REC_PHOTO+" TEXT,"+REC_PORTIONS+" TEXT,"+REC_DURATION+" TEXT,"+REC_DAYTIME+" TEXT,"+REC_TITLE+" TEXT,"+REC_SEASON+" TEXT,"+REC_INGREDS+" TEXT,"+REC_LOCALITY+" TEXT,"+REC_SPECIAL+" TEXT,"+REC_PROCEDURE+" TEXT,"+REC_IS_FAV+" INTEGER);");
	}
}
