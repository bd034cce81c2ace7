/*
 * A plain holder for one transaction, filled by BillingDB.createTransaction or by a caller before
 * BillingDB.insert.
 */
package lb.android.shared.billing.model;

import lb.android.shared.billing.Consts.PurchaseState;

/**
 * One recorded transaction.
 */
public class Transaction {
	public String orderId;
	public String productId;
	public PurchaseState purchaseState;
	public long purchaseTime;

	public Transaction() {
	}
}
