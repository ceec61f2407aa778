/*
 * When run, sets the fragment's scroll indicator text to the section name captured at
 * construction.
 */
package com.elvalio.itelmobiledialer.phonebook;

final class ScrollTextUpdater implements Runnable {
    private final ContactsFragment fragment;
    private final String sectionName;

    ScrollTextUpdater(ContactsFragment fragment, String sectionName) {
        this.fragment = fragment;
        this.sectionName = sectionName;
    }

    @Override
    public final void run() {
        fragment.scrollIndicator.setText(sectionName);
    }
}
