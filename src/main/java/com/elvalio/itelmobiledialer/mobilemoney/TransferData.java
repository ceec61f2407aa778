/*
 * Mutable holder for the fields of a price answer, all strings that start empty; clear sets every
 * field back to empty so one object can be reused.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

/** The server's answer to a price request. */
public final class TransferData {
    public String statusCode = "";
    public String message = "";
    public String totalCost = "";
    public String smsCost = "";
    public String confirmationMessage = "";

    public final void clear() {
        statusCode = "";
        message = "";
        totalCost = "";
        smsCost = "";
        confirmationMessage = "";
    }
}
