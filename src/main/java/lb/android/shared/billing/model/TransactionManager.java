package lb.android.shared.billing.model;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import lb.android.shared.billing.Consts;

/**
 * Provides convenient transaction management functions.
 */
public class TransactionManager {
	
	/**
	 * Adds a transaction to the database.
	 * @param context
	 * @param t
	 */
	public static synchronized void addTransaction(Context context, Transaction t) {
		// Each call opens and closes its own BillingDB. Every public method is synchronized on the
		// class, so only one of these helpers uses the database at a time.
		BillingDB billingDB = new BillingDB(context);
		billingDB.insert(t);
		billingDB.close();
	}
	
	/**
	 * Returns true if an item has been purchased.
	 * @param context
	 * @param productId
	 * @return true if an item has been purchased
	 */
	public static synchronized boolean isPurchased(Context context, String productId) {
		// Java monitors are reentrant, so calling the synchronized countPurchases while this
		// method already holds the class lock does not block.
		return countPurchases(context, productId) > 0;
	}
	
	/**
	 * Counts the number of transactions associated with the supplied product id
	 * that have a PURCHASED state.
	 * @param context
	 * @param productId
	 * @return the number of purchases for the supplied product id
	 */
	public static synchronized int countPurchases(Context context, String productId) {
		BillingDB billingDB  = new BillingDB(context);
		// Only rows in the PURCHASED state are counted. A null cursor counts as zero purchases.
		Cursor c = billingDB.queryTransactions(productId, Consts.PurchaseState.PURCHASED);
		int n = 0;
		if (c!=null) {
			n = c.getCount();
			c.close();
		}
		billingDB.close();
		return n;
	}
	
	/**
	 * Returns all the transactions.
	 * 
	 * @param context
	 * @return a list of transactions.
	 */
	public static synchronized List<Transaction> getTransactions(Context context) {
		BillingDB billingDB  = new BillingDB(context);
		Cursor c = billingDB.queryTransactions();
		// cursorToList closes the cursor before the database is closed below.
		List<Transaction> transactions = cursorToList(c);
		billingDB.close();
		return transactions;
	}
	
	/**
	 * Creates a list from a cursor of transactions.
	 * @param c
	 * @return a list of transactions taken from the cursor
	 */
	private static List<Transaction> cursorToList(Cursor c) {
		List<Transaction> transactions = new ArrayList<Transaction>();
		if (c!=null) {
			while (c.moveToNext()) {
				Transaction purchase = BillingDB.createTransaction(c);
				transactions.add(purchase);
			}
			// The cursor is closed here, so callers must not use it afterwards. A null cursor
			// gives an empty list, never null.
			c.close();
		}
		return transactions;
	}

	/**
	 * Returns all the transactions associated with the supplied product id.
	 * @param context
	 * @param productId
	 * @return a list of transactions associated with the product id
	 */
	public static synchronized List<Transaction> getTransactions(Context context, String productId) {
		BillingDB billingDB  = new BillingDB(context);
		Cursor c = billingDB.queryTransactions(productId);
		List<Transaction> transactions = cursorToList(c);
		billingDB.close();
		return transactions;
	}
}
