package com.elvalio.itelmobiledialer.contact;

import java.util.Collections;
import java.util.Map;

// number -> contact name and number -> contact photo uri, filled by service.CommonDataLoaderService
public final class ContactCache {
    public static volatile Map<String, String> nameByNumber = Collections.emptyMap();
    public static volatile Map<String, String> imageByNumber = Collections.emptyMap();

    private ContactCache() {
    }
}
