/*
 * Holds the fields of a messages or group_messages row without its _id; groupId matches the column
 * that only group_messages has.
 */
package com.elvalio.itelmobiledialer.database;

public final class MessageEntry {
    public String number;
    public String groupId;
    public long date;
    public int notification;
    public String messageContent;
    public int messageType;
    public String callerId;
    public int deliveryStatus;
}
