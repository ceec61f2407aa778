/*
 * One topuplog row without its _id, set in full by the constructor. It has the same shape as
 * MobileMoneyEntry, with topupId for the topupid column.
 */
package com.elvalio.itelmobiledialer.database;

public final class TopupEntry {
    public int topupId;
    public String number;
    public String amount;
    public int status;
    public long date;

    public TopupEntry(final int topupId, final String number, final String amount, final int status, final long date) {
        this.topupId = topupId;
        this.number = number;
        this.amount = amount;
        this.status = status;
        this.date = date;
    }
}
