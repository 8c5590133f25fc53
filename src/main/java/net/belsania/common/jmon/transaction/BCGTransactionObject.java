package net.belsania.common.jmon.transaction;

/**
 * Marks a caller's object as a transaction record. <code>BCGLog.logTransaction</code> logs such an
 * object as it is, and the transaction appenders write it through its rendered form.
 */
public interface BCGTransactionObject {
}
