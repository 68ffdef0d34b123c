/*
 * Closes any non-null Closeable and swallows its exceptions, so finally blocks need no nested try.
 */
package com.kwai.opensdk.allin.internal.utils;

import java.io.Closeable;

public class IOUtil {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
