package com.elvalio.itelmobiledialer.util;

// One key/value parameter of an analytics event
public final class ClearDataOption {
    public final String key;
    public final String value;

    public ClearDataOption(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
