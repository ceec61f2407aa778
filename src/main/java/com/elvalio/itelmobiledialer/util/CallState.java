package com.elvalio.itelmobiledialer.util;

// The state of the VoIP call: INITIATING before the signalling runs, READY when idle
public enum CallState {
    INITIATING, READY, CALLING, RINGING, INCOMING, _200_OK
}
