/*
 * Plain public string fields that start empty; clear sets every field back to the empty string so
 * the same object can be reused for the next transfer.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

/** What the user entered for a transfer. */
public final class BankData {
    public String countryCode = "";
    public String transactionType = "";
    public String accountType = "";
    public String transactionNumber = "";
    public String number = "";
    public String amount = "";
    public String notificationNumber = "";

    public final void clear() {
        countryCode = "";
        transactionType = "";
        accountType = "";
        transactionNumber = "";
        number = "";
        amount = "";
        notificationNumber = "";
    }
}
