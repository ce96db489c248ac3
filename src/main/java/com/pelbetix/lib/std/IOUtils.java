/*
 * Converts between streams and strings, using UTF-8 by default, closing the stream after each call
 * and logging failures through the Android log.
 */
package com.pelbetix.lib.std;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class IOUtils {

    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    private static final String TAG = IOUtils.class.getSimpleName();

    public static String toString(InputStream stream) {
        return toString(stream, DEFAULT_CHARSET);
    }

    /**
     * Reads line by line and appends a newline after every line, so input "a\r\nb" comes back as
     * "a\nb\n"; an empty stream gives "", and a read error drops any partial text and also gives
     * "".
     */
    public static String toString(InputStream stream, Charset charset) {
        String string;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream, charset));
            StringBuilder sb = new StringBuilder("");
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            string = sb.toString();
        } catch (IOException e) {
            Log.e(TAG, "Error reading input stream", e);
            string = "";
        } finally {
            // Closing the reader also closes the caller's stream.
            closeStream(reader);
        }
        return string;
    }

    public static void toStream(String string, OutputStream stream) throws IOException {
        toStream(string, stream, DEFAULT_CHARSET);
    }

    /**
     * The writer is buffered, so the text reaches the stream when close flushes it in the finally
     * block; an error raised there is only logged, not thrown.
     */
    public static void toStream(String string, OutputStream stream, Charset charset) throws IOException {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(stream, charset));
            writer.write(string);
        } catch (IOException e) {
            Log.e(TAG, "Error writing output stream", e);
            throw e;
        } finally {
            closeStream(writer);
        }
    }

    /**
     * Accepts null and logs close failures at debug level instead of throwing.
     */
    private static void closeStream(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Log.d(TAG, String.format("Error closing %s", closeable.getClass().getSimpleName()), e);
        }
    }
}
