/*
 * Appends big-endian ints and doubles to a file through a DataOutputStream, keeping any existing
 * content. Values have no tags or separators, so a reader must know the order they were written
 * in.
 */
package com.brilabex.driving.core.common;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BinaryFileWriter {
    private final DataOutputStream dataOutputStream;

    public BinaryFileWriter(File file) throws FileNotFoundException {
        this.dataOutputStream = new DataOutputStream(new FileOutputStream(file, true));
    }

    public final void close() throws IOException {
        this.dataOutputStream.close();
    }

    public final void writeDouble(double value) throws IOException {
        this.dataOutputStream.writeDouble(value);
    }

    public final void writeInt(int value) throws IOException {
        this.dataOutputStream.writeInt(value);
    }
}
