/*
 * Reads a stream to its end into memory, 4096 bytes at a time, and decodes the whole as UTF-8.
 */
package com.welvira.tracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class InputStreamUtils {
    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String toString(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int read; (read = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Closing in finally means the stream is closed even when a read throws.
            stream.close();
        }
        // Decoding only after all bytes are in keeps intact a multi-byte character that straddles
        // two reads.
        return out.toString("UTF-8");
    }
}
