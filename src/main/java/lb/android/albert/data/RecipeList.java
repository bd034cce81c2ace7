/*
 * Holds recipes in memory as a list and moves them between the JSON feed, the recipe table and
 * local cover files. A list is built from a JSONArray, written with saveAll and read back with
 * getRecipes, each step going through RecipeData for the field mapping. downloadCovers reads the
 * stored recipes on a background thread and fetches both images of each one.
 */
package lb.android.albert.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import lb.android.albert.MainApp;
import lb.android.albert.MyApp;
import lb.android.albert.utils.DbWrapper;
import lb.android.shared.security.LBSecurity;

import org.json.JSONArray;
import org.json.JSONException;

public class RecipeList extends ArrayList<RecipeData> {
	
	public RecipeList() {
		super();
	}
	
	/**
	 * Parses the elements in array order. If any one fails, the JSONException leaves the
	 * constructor and no list is returned.
	 */
	public RecipeList(JSONArray jslist) throws JSONException {
		ArrayList<RecipeData> list = new ArrayList<RecipeData>();
		int listSize = jslist.length();
		
		for (int i=0; i<listSize; i++) {
			list.add( new RecipeData(jslist.getJSONObject(i)) );
		}
		
		this.clear();
		this.addAll(list);
	}
	
	/**
	 * Inserts every recipe inside one transaction. setTransactionSuccessful is reached only if the
	 * loop finishes, so an exception makes endTransaction roll back all inserts.
	 * SQLiteDatabase.insert returns -1 instead of throwing on a key conflict, so a recipe whose id
	 * already exists is skipped while the rest commit.
	 */
	public void saveAll() {
		DbWrapper.db.beginTransaction();
		
		try{
			for (RecipeData r : this) {
				ContentValues values = new ContentValues();
				r.fillContentValues(values);
				
				DbWrapper.db.insert(RecipeData.TABLE_RECIPE, null, values);
			}
			DbWrapper.db.setTransactionSuccessful();
		} finally {
			DbWrapper.db.endTransaction();
		}
	}
	
	/**
	 * Returns recipes with the newest id first. A limit of 0 adds no LIMIT clause and returns all
	 * rows, and an empty table yields an empty list, not null.
	 */
	public static RecipeList getRecipes(int limit) throws Exception{
		Cursor mCursor = DbWrapper.db.rawQuery("SELECT * FROM "+RecipeData.TABLE_RECIPE+" ORDER BY " + RecipeData.REC_ID + " DESC "+(limit==0 ? "" : " LIMIT "+limit), null);
		RecipeList retval = new RecipeList();
		
		if (mCursor!=null && mCursor.getCount()>0) 
		{	
			mCursor.moveToFirst();
			
			while (!mCursor.isAfterLast()) {
				RecipeData tmp = new RecipeData(mCursor); 
				retval.add(tmp);
				mCursor.moveToNext();
			}
		}
		
		if (mCursor!=null)
			mCursor.close();
		
		return retval;
	}

	/**
	 * Returns each distinct magazine number once, ordered by recipe id descending. It returns
	 * null, not an empty array, when the table has no rows.
	 */
	public static String[] getRecipesMagazines() throws Exception{
		Cursor mCursor = DbWrapper.db.rawQuery("SELECT DISTINCT "+RecipeData.REC_MAG_NUMBER+"  FROM "+RecipeData.TABLE_RECIPE+"  ORDER BY " + RecipeData.REC_ID + " DESC ", null);
		String[] retval = null;
		
		if (mCursor!=null && mCursor.getCount()>0) 
		{	
			retval = new String[mCursor.getCount()];
			int i = 0;
			mCursor.moveToFirst();
			
			while (!mCursor.isAfterLast()) {
				retval[i++] = mCursor.getString(0); 
				mCursor.moveToNext();
			}
		}
		
		if (mCursor!=null)
			mCursor.close();
		
		return retval;
	}
	
	/**
	 * Starts a thread and returns at once; any exception is only printed and ends the remaining
	 * downloads. For each stored recipe it passes the hash of the cover URL, the recipes folder
	 * under the storage path, and the URL itself, thumbnail first.
	 */
	public static void downloadCovers() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					MainApp.logi("[RECIPES] downloading all covers");
					RecipeList list = RecipeList.getRecipes(0);
					
					String basePath = MainApp.getStoragePath(MyApp.getAppContext());
					for (RecipeData r : list) {
						lb.android.shared.utils.Utils.downloadFileIfRequired(LBSecurity.CreateHash_MD5(r.getSmallCoverUrl()), basePath + "/recipes", r.getSmallCoverUrl());
						lb.android.shared.utils.Utils.downloadFileIfRequired(LBSecurity.CreateHash_MD5(r.getCoverUrl()), basePath + "/recipes", r.getCoverUrl());
					}
					
					MainApp.logi("[RECIPES] downloading all small covers FINISHED");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}).start();
	}
}
