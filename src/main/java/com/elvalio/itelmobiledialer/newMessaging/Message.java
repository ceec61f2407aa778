package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.util.ByteArray;

// One instant message as it comes from the switch
public final class Message {
    public String user = "";
    public String groupId = "";
    public String groupName = "";
    public String groupMembers = "";
    public String callID = "";
    public long timeStamp;
    public ByteArray msgContent = new ByteArray(0);
    public ByteArray fromUser = new ByteArray(0);
}
