package com.elvalio.itelmobiledialer.topup;

// One id and name of the top-up server's lists: a country, an operator or a service
final class OperatorEntry {
    private final int id;
    private final String name;

    OperatorEntry(int id, String name) {
        this.id = id;
        this.name = name;
    }

    final int getId() {
        return id;
    }

    final String getName() {
        return name;
    }
}
