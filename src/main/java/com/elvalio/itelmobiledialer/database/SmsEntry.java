/*
 * The fields of an sms_log row, without its _id.
 */
package com.elvalio.itelmobiledialer.database;

public final class SmsEntry {
    public String number;
    public long date;
    public int type;
    public String content;
}
