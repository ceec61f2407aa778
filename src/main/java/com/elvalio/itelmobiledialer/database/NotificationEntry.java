package com.elvalio.itelmobiledialer.database;

// A pushed notification: number holds its title, notification its read state, messageType 1 when it has a link
public final class NotificationEntry {
    public String number;
    public long date;
    public int notification;
    public String messageContent;
    public int messageType;
}
