/*
 * Extends ByteArrayOutputStream with in-place overwriting and range copying of its internal
 * buffer.
 */
package com.alnovel.leapdrive.earthlink.utils;

import java.io.ByteArrayOutputStream;

public class ChangableByteArrayOutputStream extends ByteArrayOutputStream {
    
    public ChangableByteArrayOutputStream() {
        super();
    }
    
    public ChangableByteArrayOutputStream(int size) {
        super(size);
    }
    
    /**
     * The call is ignored unless start + length is strictly below count: with count 10, start 6
     * and length 4, nothing is copied. replace must hold at least length bytes.
     */
    public void replaceBytesInRange(byte[] replace, int start, int length) {
        if ((replace != null) && (replace.length != 0) &&
            0 <= start &&
            0 <= length &&
            start + length < count) {
            System.arraycopy(replace, 0, this.buf, start, length);
        }
    }
    
    /**
     * Returns null for an invalid range; to is checked against the buffer's capacity, not against
     * count.
     */
    public byte[] copyBytes(int from, int to) {
        byte[] newArray = null;
        if (0 <= from && from <= to && to <= buf.length) {
            newArray = new byte[to - from];
            System.arraycopy(buf, from, newArray, 0, newArray.length);
        }
        return newArray;
    }
}
