/*
 * Stand-in for the USB-serial library's command buffer, which Maven Central does not serve, in
 * its text mode: bytes gather until a delimiter ends a command, and commands come out oldest
 * first, delimiter included.
 */
package com.felhr.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class ProtocolBuffer {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private byte[] delimiter;

    /** Only the text mode is served. */
    public ProtocolBuffer(String mode) {
    }

    public synchronized void setDelimiter(String delimiter) {
        this.delimiter = delimiter.getBytes(StandardCharsets.UTF_8);
    }

    public synchronized void appendData(byte[] data) {
        buffer.write(data, 0, data.length);
    }

    public synchronized boolean hasMoreCommands() {
        return commandEnd(buffer.toByteArray()) > 0;
    }

    public synchronized String nextTextCommand() {
        byte[] data = buffer.toByteArray();
        int end = commandEnd(data);
        if (end <= 0) {
            return null;
        }
        buffer.reset();
        buffer.write(data, end, data.length - end);
        return new String(data, 0, end, StandardCharsets.UTF_8);
    }

    /** The length of the oldest command with its delimiter, or 0 when none is complete. */
    private int commandEnd(byte[] data) {
        for (int i = 0; i + delimiter.length <= data.length; i++) {
            int j = 0;
            while (j < delimiter.length && data[i + j] == delimiter[j]) {
                j++;
            }
            if (j == delimiter.length) {
                return i + j;
            }
        }
        return 0;
    }
}
