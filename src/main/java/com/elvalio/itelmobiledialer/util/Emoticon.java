package com.elvalio.itelmobiledialer.util;

// An emoticon of the picker: its name, the text it stands for, its image and its id
public final class Emoticon {
    public final String name;
    public final String code;
    public final int resId;
    public final int id;

    public Emoticon(final String name, final String code, final int resId, final int id) {
        this.name = name;
        this.code = code;
        this.resId = resId;
        this.id = id;
    }
}
