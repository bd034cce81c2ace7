/*
 * Represents one shopping-list item and its row in the shop_item table, linked to its list by
 * listId. An id of -1 marks an item not yet stored: save inserts it and takes the new row id, and
 * later saves update that row. Items built through the Cursor constructor carry their stored id.
 */
package lb.android.albert.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import lb.android.albert.MainApp;
import lb.android.albert.utils.DbWrapper;

public class ShoppingData {
	/**
	 * -1 means there is no row yet; save chooses between insert and update on this value.
	 */
	public int id = -1;
	public int listId;
	public String text = "";
	public boolean isSelected = false;
	
	public static final String TABLE_SHOP_ITEM = "shop_item";
	public static final String SI_ID = "si_id";
	public static final String SI_LIST_ID = "si_list_id";
	public static final String SI_NAME = "si_name";
	public static final String SI_SELECTED = "si_selected";
	
	public ShoppingData (int listId) {
		this.listId = listId;
	}
	
	public ShoppingData (Cursor c) {
		loadFromCursor(c);
	}
	
	public void save() {
		
		ContentValues val = new ContentValues();
		// A null id lets SQLite assign the next row id for the INTEGER PRIMARY KEY. insert returns
		// that id, or -1 on failure, which leaves the item marked as unsaved.
		val.put(SI_ID, id==-1 ? null : id);
		val.put(SI_LIST_ID, listId);
		val.put(SI_NAME, text);
		// The boolean is stored as 1 or 0, which is why loadFromCursor treats only 1 as selected.
		val.put(SI_SELECTED, isSelected);
		
		if (id==-1) {
			id = (int)DbWrapper.db.insert(TABLE_SHOP_ITEM, null, val);
		} else {
			DbWrapper.db.update(TABLE_SHOP_ITEM, val, SI_ID + "=?", new String[]{""+id});
		}
	}
	
	/**
	 * Reads the cursor's current row. A null or empty cursor throws NullPointerException.
	 */
	private void loadFromCursor(Cursor c) {
		if (c==null || c.getCount()==0)
			throw new NullPointerException("Empty cursor");
		
		this.id = c.getInt(c.getColumnIndexOrThrow(SI_ID));
		this.listId = c.getInt(c.getColumnIndexOrThrow(SI_LIST_ID));
		this.text = c.getString(c.getColumnIndexOrThrow(SI_NAME));
		this.isSelected = c.getInt(c.getColumnIndexOrThrow(SI_SELECTED))==1;
	}
	
	/**
	 * Recreates the table, deleting every stored item.
	 */
	public static void createDb(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHOP_ITEM);
		db.execSQL("CREATE TABLE "+TABLE_SHOP_ITEM+" ("+SI_ID+" INTEGER PRIMARY KEY, "+SI_LIST_ID+" INTEGER, "+SI_NAME+" TEXT,"+SI_SELECTED+" INTEGER);");
	}
	
	/**
	 * Logs the table's row count and then all four columns of every row at debug level.
	 */
	public static void printDbDump() {
		Cursor mCursor = DbWrapper.db.rawQuery("SELECT * FROM "+TABLE_SHOP_ITEM, null);
		MainApp.logd("TABLE "+TABLE_SHOP_ITEM+": "+mCursor.getCount());
		if (mCursor.getCount()>0) 
		{	
			mCursor.moveToFirst();
			
			while (!mCursor.isAfterLast()) {
				MainApp.logd("ROW: si_id = "+mCursor.getInt(mCursor.getColumnIndexOrThrow(SI_ID)) +
						       ", si_list_id = "+mCursor.getInt(mCursor.getColumnIndexOrThrow(SI_LIST_ID)) +
						       ", si_name = "  + mCursor.getString(mCursor.getColumnIndexOrThrow(SI_NAME)) +
						       ", si_selected = " + mCursor.getInt(mCursor.getColumnIndexOrThrow(SI_SELECTED)) + ", ");
				mCursor.moveToNext();
			}
		}
		
		mCursor.close();
	}
}
