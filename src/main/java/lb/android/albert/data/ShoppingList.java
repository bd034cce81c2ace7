/*
 * Models a named shopping list, stored as one shop_list row, whose entries are the ShoppingData
 * items held in the list itself and stored in shop_item under the same id. Lists are found with
 * getLists or by id, but their items are read only when loadItems is called. save writes the list
 * row first, because a new list gets its id from that insert, and then rewrites all its items
 * under that id. delete removes the items before the list row.
 */
package lb.android.albert.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import lb.android.albert.MainApp;
import lb.android.albert.utils.DbWrapper;

public class ShoppingList extends ArrayList<ShoppingData> {
	/**
	 * -1 until the list is stored. save uses it to choose insert or update and stamps it onto
	 * every item.
	 */
	public int listId = -1;
	public String name = "";
	public boolean toDelete = false;
	
	public static final String TABLE_SHOP_LIST = "shop_list";
	public static final String SL_ID = "sl_id";
	public static final String SL_NAME = "sl_name";
	
	public ShoppingList() {
		super();
	}
	
	/**
	 * Loads only the list name. If no row has this id, the object keeps listId -1 and an empty
	 * name, so a later save would insert it as a new list.
	 */
	public ShoppingList(int listId) {
		Cursor mCursor = DbWrapper.db.rawQuery("SELECT * FROM "+TABLE_SHOP_LIST+" WHERE "+SL_ID+"="+listId, null);
		
		if (mCursor.getCount()>0) 
		{	
			mCursor.moveToFirst();
			loadFromCursor(mCursor);
		}
		
		mCursor.close();
	}

	/**
	 * Reads the current cursor row without loading items.
	 */
	public ShoppingList(Cursor c) {
		loadFromCursor(c);
	}
	
	/**
	 * Builds one list per row with listId and name filled but no items. Returns an empty list when
	 * the table is empty.
	 */
	public static ArrayList<ShoppingList> getLists() throws Exception{
		Cursor mCursor = DbWrapper.db.rawQuery("SELECT * FROM "+TABLE_SHOP_LIST, null);
		ArrayList<ShoppingList> retval = new ArrayList<ShoppingList>();
		
		if (mCursor.getCount()>0) 
		{	
			mCursor.moveToFirst();
			
			while (!mCursor.isAfterLast()) {
				ShoppingList tmp = new ShoppingList(mCursor); 
				retval.add(tmp);
				mCursor.moveToNext();
			}
		}
		
		mCursor.close();
		return retval;
	}
	
	private void loadFromCursor(Cursor c) {
		if (c==null || c.getCount()==0)
			throw new NullPointerException("Empty cursor");
		
		this.listId = c.getInt(c.getColumnIndexOrThrow(SL_ID));
		this.name = c.getString(c.getColumnIndexOrThrow(SL_NAME));
	}
	
	/**
	 * Replaces the in-memory items with new unsaved entries, trimmed and tagged with the current
	 * listId. Null or empty input leaves the list empty, and nothing is written until save.
	 */
	public void addItems(String[] items) {
		this.clear();
		
		if (items==null || items.length==0)
			return;
		
		ShoppingData sd;
		for (String li : items) {
			sd = new ShoppingData(listId);
			sd.text = li.trim();
			
			this.add(sd);
		}
	}
	
	/**
	 * Discards the in-memory items and reloads every stored item with this listId, so unsaved
	 * changes are lost.
	 */
	public void loadItems() {
		Cursor c = DbWrapper.db.rawQuery("SELECT * FROM "+ShoppingData.TABLE_SHOP_ITEM+" WHERE " + ShoppingData.SI_LIST_ID + "=" + listId, null);
		this.clear();
		
		if (c.getCount()>0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				ShoppingData tmp = new ShoppingData(c); 
				this.add(tmp);
				c.moveToNext();
			}
		}
		
		c.close();
	}
	
	/**
	 * Updates only the name of a list that is already stored; with listId -1 it matches no row.
	 */
	public void saveName() {
		ContentValues val = new ContentValues();
		val.put(SL_NAME, name);
		
		DbWrapper.db.update(TABLE_SHOP_LIST, val, SL_ID + "=?", new String[]{""+listId});
	}
	
	// Saves the list and replaces all of its stored items with the current ones
	public void save() {
		ContentValues val = new ContentValues();
		val.put(SL_ID, this.listId==-1 ? null : this.listId);
		val.put(SL_NAME, this.name);
		
		if (listId==-1) {
			listId = (int)DbWrapper.db.insert(TABLE_SHOP_LIST, null, val);
		} else {
			DbWrapper.db.update(TABLE_SHOP_LIST, val, SL_ID + "=?", new String[]{""+listId});
		}
		
		// Each current item is reinserted with its id reset to -1, so every save gives the items
		// new row ids and drops stored items no longer in the list. For example, three saved items
		// cut to two end as two rows under fresh ids.
		DbWrapper.db.delete(ShoppingData.TABLE_SHOP_ITEM, ShoppingData.SI_LIST_ID + "=?", new String[]{""+listId});
		for (ShoppingData sd : this) {
			sd.listId = listId;
			sd.id = -1;
			sd.save();
		}
	}
	
	/**
	 * Removes the items first, then the list row. The in-memory object and its listId are left as
	 * they were.
	 */
	public void delete() {
		DbWrapper.db.delete(ShoppingData.TABLE_SHOP_ITEM, ShoppingData.SI_LIST_ID + "=?",                      new String[]{""+listId});
		DbWrapper.db.delete(TABLE_SHOP_LIST             , ShoppingList.SL_ID + "=?", new String[]{""+listId});
	}
	
	/**
	 * Recreates the list table, dropping all stored lists. The item table is handled by
	 * ShoppingData.createDb.
	 */
	public static void createDb(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHOP_LIST);
		db.execSQL("CREATE TABLE "+TABLE_SHOP_LIST+" ("+SL_ID+" INTEGER PRIMARY KEY, "+SL_NAME+" TEXT);");
	}
	
	/**
	 * Logs the list table's row count and each row's id and name.
	 */
	public static void printDbDump() {
		Cursor mCursor = DbWrapper.db.rawQuery("SELECT * FROM "+TABLE_SHOP_LIST, null);
		MainApp.logd("TABLE "+TABLE_SHOP_LIST+": "+mCursor.getCount());
		if (mCursor.getCount()>0) 
		{	
			mCursor.moveToFirst();
			
			while (!mCursor.isAfterLast()) {
				MainApp.logd("ROW: sl_id = "+mCursor.getInt(mCursor.getColumnIndexOrThrow(SL_ID)) +
						       ", sl_name = "  + mCursor.getString(mCursor.getColumnIndexOrThrow(SL_NAME)) + ", ");
				mCursor.moveToNext();
			}
		}
		
		mCursor.close();
	}
}
