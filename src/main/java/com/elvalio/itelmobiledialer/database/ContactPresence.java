package com.elvalio.itelmobiledialer.database;

// A subscriber's presence, keyed by its contact id
public final class ContactPresence {
    public int id;
    public String number;
    public int presenceState;
    public String note;
}
