package com.elvalio.itelmobiledialer.database;

// One row of the call log: type 0 outgoing, 1 incoming, 2 missed, 3 call-through
public final class CallRecord {
    public String number;
    public int type;
    public long date;
    public String duration;
    public int minInSec;
}
