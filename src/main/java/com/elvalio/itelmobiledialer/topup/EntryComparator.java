/*
 * Orders operator entries alphabetically by name, ignoring case, so "alpha" and "Alpha" compare
 * equal and both sort before "beta".
 */
package com.elvalio.itelmobiledialer.topup;

import java.util.Comparator;

final class EntryComparator implements Comparator<OperatorEntry> {
    final MobileTopUpActivity activity;

    EntryComparator(MobileTopUpActivity mobileTopUpActivity) {
        activity = mobileTopUpActivity;
    }

    @Override
    public final int compare(OperatorEntry first, OperatorEntry second) {
        return first.getName().compareToIgnoreCase(second.getName());
    }
}
