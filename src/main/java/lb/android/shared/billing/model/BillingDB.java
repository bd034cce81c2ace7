/*
 * Keeps transactions in one SQLite table keyed by order id. The constructor opens the database for
 * writing, and the inner helper creates the table on first use. insert replaces any row with the
 * same order id, so recording an order again overwrites it instead of adding a second row. The
 * query methods return cursors over all rows, over one product's rows, or over one product's rows
 * in one state. createTransaction turns the cursor's current row back into a Transaction, mapping
 * the stored ordinal to its PurchaseState.
 */
package lb.android.shared.billing.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import lb.android.shared.billing.Consts.PurchaseState;

/**
 * A local record of transactions. It only records what it is given.
 */
public class BillingDB {
	static final String DATABASE_NAME = "billing.db";
	static final int DATABASE_VERSION = 1;
	static final String TABLE_TRANSACTIONS = "purchases";

	public static final String COLUMN_ORDER_ID = "_id";
	public static final String COLUMN_PRODUCT_ID = "productId";
	public static final String COLUMN_STATE = "state";
	public static final String COLUMN_PURCHASE_TIME = "purchaseTime";

	private static final String[] TABLE_TRANSACTIONS_COLUMNS = {
		COLUMN_ORDER_ID, COLUMN_PRODUCT_ID, COLUMN_STATE, COLUMN_PURCHASE_TIME
	};

	SQLiteDatabase mDb;
	private DatabaseHelper mDatabaseHelper;

	public BillingDB(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		// Opening for writing may create the database file, which runs DatabaseHelper.onCreate
		// before any insert or query can use mDb.
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		// Closing the helper also closes mDb, so the object can't be used after this.
		mDatabaseHelper.close();
	}

	public void insert(Transaction transaction) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ORDER_ID, transaction.orderId);
		values.put(COLUMN_PRODUCT_ID, transaction.productId);
		// The state is stored as its enum position, so reordering PurchaseState would change the
		// meaning of rows already saved; createTransaction reads it back by the same position.
		values.put(COLUMN_STATE, transaction.purchaseState.ordinal());
		values.put(COLUMN_PURCHASE_TIME, transaction.purchaseTime);
		// replace is SQLite's INSERT OR REPLACE: because _id is the primary key, a second insert
		// with the same order id removes the old row first.
		mDb.replace(TABLE_TRANSACTIONS, null, values);
	}

	public Cursor queryTransactions() {
		return mDb.query(TABLE_TRANSACTIONS, TABLE_TRANSACTIONS_COLUMNS, null, null, null, null, null);
	}

	public Cursor queryTransactions(String productId) {
		return mDb.query(TABLE_TRANSACTIONS, TABLE_TRANSACTIONS_COLUMNS, COLUMN_PRODUCT_ID + "=?",
				new String[] { productId }, null, null, null);
	}

	public Cursor queryTransactions(String productId, PurchaseState state) {
		// The state is bound as the ordinal's text, e.g. REFUNDED becomes "2", which SQLite
		// compares against the INTEGER column.
		return mDb.query(TABLE_TRANSACTIONS, TABLE_TRANSACTIONS_COLUMNS, COLUMN_PRODUCT_ID + "=? AND " + COLUMN_STATE + "=?",
				new String[] { productId, String.valueOf(state.ordinal()) }, null, null, null);
	}

	public static Transaction createTransaction(Cursor cursor) {
		Transaction purchase = new Transaction();
		purchase.orderId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ORDER_ID));
		purchase.productId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PRODUCT_ID));
		// A stored number outside 0..2 makes the array lookup throw
		// ArrayIndexOutOfBoundsException.
		purchase.purchaseState = PurchaseState.values()[cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_STATE))];
		purchase.purchaseTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_PURCHASE_TIME));
		return purchase;
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The order id is the TEXT primary key; the other columns have no constraints, so null
			// product ids are accepted.
			db.execSQL("CREATE TABLE " + TABLE_TRANSACTIONS + "(" + COLUMN_ORDER_ID + " TEXT PRIMARY KEY, "
					+ COLUMN_PRODUCT_ID + " TEXT, " + COLUMN_STATE + " INTEGER, " + COLUMN_PURCHASE_TIME + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
