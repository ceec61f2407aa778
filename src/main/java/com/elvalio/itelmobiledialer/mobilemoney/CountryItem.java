/*
 * Immutable pair of a numeric country id and its display name, both set once by the
 * package-private constructor.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

/** A country the server sends money to. */
public final class CountryItem {
    private final int id;
    private final String name;

    CountryItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public final int getId() {
        return id;
    }

    public final String getName() {
        return name;
    }
}
