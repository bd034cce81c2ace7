package lb.android.shared.billing;

/**
 * Billing constants.
 */
public class Consts {

	/**
	 * The state of a recorded transaction; stored by its ordinal.
	 */
	public enum PurchaseState {
		/**
		 * Stored by ordinal, so new values go at the end and existing ones keep their order.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED
	}
}
