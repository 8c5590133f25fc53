package net.belsania.common.jmon.transaction;

/**
 * Wraps any object passed to <code>BCGLog.logTransaction</code> that is not a
 * <code>BCGTransactionObject</code>, so that the routing appender sends it to the transaction
 * appenders. It renders as the wrapped object.
 */
public class TransactionObjectWrapper {

	private Object transaction;

	public TransactionObjectWrapper(Object transaction) {
		this.transaction = transaction;
	}

	public Object getTransaction() {
		return transaction;
	}

	public String toString() {
		return String.valueOf(transaction);
	}
}
