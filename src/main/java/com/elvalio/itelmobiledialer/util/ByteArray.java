/*
 * Holds text as UTF-8 bytes in data, of which only the first length bytes are used. append grows
 * the array as needed. iTelStrstr finds the byte offset of a key, and getStrValueUptoSlashR copies
 * the text after a key into another buffer. equals and hashCode go by the decoded text, not by the
 * spare capacity.
 */
package com.elvalio.itelmobiledialer.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// A growable byte buffer holding signalling text
public final class ByteArray implements Serializable {

    public byte[] data;
    public int length;

    public ByteArray(int capacity) {
        // At least 16 bytes, so a zero or negative capacity still gives a usable array.
        data = new byte[Math.max(capacity, 16)];
    }

    public ByteArray(String text) {
        this(text == null ? 16 : text.length() * 2);
        append(text);
    }

    public ByteArray append(String text) {
        if (text == null) {
            return this;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (length + bytes.length > data.length) {
            // Grows to double the size, or to exactly what is needed if that is more: with 16
            // bytes, 10 used and 10 appended, 20 are needed and 32 are allocated.
            data = Arrays.copyOf(data, Math.max(data.length * 2, length + bytes.length));
        }
        System.arraycopy(bytes, 0, data, length, bytes.length);
        length += bytes.length;
        return this;
    }

    public ByteArray append(int value) {
        return append(String.valueOf(value));
    }

    public int iTelStrstr(String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        outer:
        for (int i = 0; i + k.length <= length; i++) {
            for (int j = 0; j < k.length; j++) {
                if (data[i + j] != k[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public void getStrValueUptoSlashR(String key, ByteArray out, int max) {
        int start = iTelStrstr(key);
        if (start < 0) {
            return;
        }
        start += key.getBytes(StandardCharsets.UTF_8).length;
        int end = start;
        // Stops at the first '\r', at the end of the used bytes, or after max bytes. Nothing is
        // appended when the key is absent.
        while (end < length && data[end] != '\r' && end - start < max) {
            end++;
        }
        out.append(new String(data, start, end - start, StandardCharsets.UTF_8));
    }

    public boolean isEmpty() {
        return length == 0;
    }

    public byte[] getBytes() {
        return Arrays.copyOf(data, length);
    }

    @Override
    public String toString() {
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteArray && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
