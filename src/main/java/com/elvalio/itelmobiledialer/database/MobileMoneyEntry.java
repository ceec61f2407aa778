/*
 * One mobilemoneylog row without its _id, set in full by the constructor. transactionId matches
 * the transactionid column, and amount is kept as text, like the column.
 */
package com.elvalio.itelmobiledialer.database;

public final class MobileMoneyEntry {
    public int transactionId;
    public String number;
    public String amount;
    public int status;
    public long date;

    public MobileMoneyEntry(final int transactionId, final String number, final String amount, final int status, final long date) {
        this.transactionId = transactionId;
        this.number = number;
        this.amount = amount;
        this.status = status;
        this.date = date;
    }
}
