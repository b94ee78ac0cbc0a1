/*
 * Appends lines to a file, each prefixed with the local date and time to the millisecond and ended
 * by a space and newline. Output is buffered, so lines may not reach the file until close.
 */
package com.brilabex.driving.core.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class TextFileWriter {
    private BufferedWriter writer;

    public TextFileWriter(File file) throws IOException {
        this.writer = new BufferedWriter(new FileWriter(file, true));
    }

    public final void close() throws IOException {
        this.writer.close();
    }

    public final void writeLine(String msg) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        sb.append(' ');
        sb.append(msg);
        sb.append(" \n");
        this.writer.write(sb.toString());
    }
}
