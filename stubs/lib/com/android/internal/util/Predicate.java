// Stand-in for the framework's old internal Predicate interface (gone from newer Android), which ACRA 4.9.2's IOUtils uses.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
