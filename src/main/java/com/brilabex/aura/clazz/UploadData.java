/*
 * A mutable holder that set overwrites with a buffer, a size and an end flag; before the first set
 * it holds an empty array, size 0 and end false.
 */
package com.brilabex.aura.clazz;

/**
 * One chunk of a binary upload; the HTTP callback fills it until a chunk is marked as the end.
 */
public class UploadData {
    private byte[] mData = new byte[0];
    private int mSize;
    private boolean mEnd;

    public void set(byte[] data, int size, boolean end) {
        mData = data;
        mSize = size;
        mEnd = end;
    }

    public byte[] getData() {
        return mData;
    }

    public int getSize() {
        return mSize;
    }

    public boolean isEnd() {
        return mEnd;
    }
}
