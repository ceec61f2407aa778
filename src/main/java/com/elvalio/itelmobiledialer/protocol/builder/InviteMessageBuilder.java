package com.elvalio.itelmobiledialer.protocol.builder;

import android.text.TextUtils;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

public final class InviteMessageBuilder {
    private int accessCode;
    private int authState;
    private String callId;
    private int dialBackCount;
    private String fromTag;
    private String fromUser;
    private String password;
    private int payloadType;
    private String instantMessage;
    private boolean rdEnabled;
    private boolean rfEnabled;
    private boolean rsEnabled;
    private boolean rlEnabled;
    private boolean roEnabled;
    private boolean rpEnabled;
    private boolean rrEnabled;
    private String retryTimer;
    private boolean rxEnabled;
    private int routeHops;
    private String toUser;
    private String userEndpoint;
    private String deviceId;

    public InviteMessageBuilder() {
        this.fromUser = null;
        this.toUser = null;
        this.callId = null;
        this.fromTag = null;
        this.password = null;
        this.accessCode = 18;
        this.authState = 0;
        this.payloadType = 0;
        this.instantMessage = null;
        this.rpEnabled = false;
        this.rrEnabled = false;
        this.rdEnabled = false;
        this.rxEnabled = false;
        this.roEnabled = false;
        this.rfEnabled = false;
        this.rsEnabled = false;
        this.dialBackCount = 0;
        this.routeHops = 0;
        this.retryTimer = null;
        this.userEndpoint = null;
        this.deviceId = null;
        this.rlEnabled = false;
    }

    public final void setAuthState(int state) {
        this.authState = state;
    }

    public final void setCallId(String callId) {
        this.callId = callId;
    }

    public final void resetAccessCode() {
        this.accessCode = 18;
    }

    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public final void setDialBackCount(int count) {
        this.dialBackCount = count;
    }

    public final void setFromTag(String tag) {
        this.fromTag = tag;
    }

    public final void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public final void setInstantMessage(String message) {
        this.instantMessage = message;
    }

    public final void setPayloadType(int payloadType) {
        this.payloadType = payloadType;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final void enableRd() {
        this.rdEnabled = true;
    }

    public final void enableRf() {
        this.rfEnabled = true;
    }

    public final void setRouteHops(int hops) {
        this.routeHops = hops;
    }

    public final void enableRo() {
        this.roEnabled = true;
    }

    public final void enableRp() {
        this.rpEnabled = true;
    }

    public final void enableRr() {
        this.rrEnabled = true;
    }

    public final void enableRs() {
        this.rsEnabled = true;
    }

    public final void setRetryTimer(String retryTimer) {
        this.retryTimer = retryTimer;
    }

    public final void enableRx() {
        this.rxEnabled = true;
    }

    public final void enableRl() {
        this.rlEnabled = true;
    }

    public final void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public final void setUserEndpoint(String userEndpoint) {
        this.userEndpoint = userEndpoint;
    }



    public final ByteArray build() throws InvalidParameterException {
        ByteArray inviteMessage = new ByteArray(2000);
        if (TextUtils.isEmpty(this.fromUser)) {
            throw new InvalidParameterException("From User not set in Invite message");
        }
        inviteMessage.append(("INVFR=" + this.fromUser + "\n"));
        if (TextUtils.isEmpty(this.toUser)) {
            throw new InvalidParameterException("To User not set in Invite message");
        }
        inviteMessage.append("TO=" + this.toUser + "\n");
        if (DialerService.signalingExtension != 106 && !SIPProvider.getInstance().getCurrentSignalingExtension().equalsIgnoreCase("110")) {
            if (TextUtils.isEmpty(this.password)) {
                throw new InvalidParameterException("Password not set in Invite message");
            }
            inviteMessage.append("P=" + this.password + "\n");
            if (TextUtils.isEmpty(this.fromTag)) {
                throw new InvalidParameterException("inviteFromTAG not set in Invite message");
            }
            inviteMessage.append("FT=" + this.fromTag + "\n");
            inviteMessage.append("AS=").append(this.authState).append("\n");
        }
        if (TextUtils.isEmpty(this.callId)) {
            throw new InvalidParameterException("inviteCallID not set in Invite message");
        }
        inviteMessage.append("CI=" + this.callId + "\n");
        inviteMessage.append("AC=").append(this.accessCode).append("\n");
        if (!TextUtils.isEmpty(null)) {
            inviteMessage.append("LI=").append((String) null).append("\n");
        }
        if (this.payloadType > 0) {
            inviteMessage.append("PT=").append(this.payloadType).append("\n");
        }
        if (!TextUtils.isEmpty(null)) {
            inviteMessage.append("UA=").append((String) null).append("\n");
        }
        if (!TextUtils.isEmpty(this.instantMessage)) {
            inviteMessage.append("IM=" + this.instantMessage + "\n");
        }
        if (this.rpEnabled) {
            inviteMessage.append("RP=1\n");
        }
        if (this.rrEnabled) {
            inviteMessage.append("RR=1\n");
        }
        if (this.rdEnabled) {
            inviteMessage.append("RD=1\n");
        }
        if (this.rxEnabled) {
            inviteMessage.append("RX=1\n");
        }
        if (this.roEnabled) {
            inviteMessage.append("RO=1\n");
        }
        if (this.dialBackCount > 0) {
            inviteMessage.append("DB=").append(this.dialBackCount).append("\n");
        }
        if (this.routeHops > 0) {
            inviteMessage.append("RH=").append(this.routeHops).append("\n");
        }
        if (this.rsEnabled) {
            inviteMessage.append("RS=1\n");
        }

        if(this.rfEnabled) {
            inviteMessage.append("RF=1\n");
        }
        if (this.rlEnabled) {
            inviteMessage.append("RL=1\n");
        }
        if (!TextUtils.isEmpty(this.retryTimer)) {
            inviteMessage.append("RT=" + this.retryTimer + "\n");
        }
        if (!TextUtils.isEmpty(this.userEndpoint)) {
            inviteMessage.append("UE=" + this.userEndpoint + "\n");
        }
        if(!TextUtils.isEmpty(deviceId)){
            inviteMessage.append("DI=" + this.deviceId + "\n");
        }
        return inviteMessage;
    }

    public class InvalidParameterException extends Exception {
        public InvalidParameterException(String message) {
            super("InvalidParameterException: " + message);
        }
    }
}
