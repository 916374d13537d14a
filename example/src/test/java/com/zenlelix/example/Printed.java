/*
 * Copies everything written to System.out into an in-memory buffer, so tests can search what the
 * game and the servers printed. capture wraps System.out only once per process and afterwards just
 * swaps in a fresh buffer; text and count read the current buffer.
 */
package com.zenlelix.example;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Keeps a copy of what the game and the stand-ins print. */
final class Printed {
    private static ByteArrayOutputStream copy;

    /** Starts a new copy. */
    static synchronized void capture() {
        // A later capture only replaces the buffer; wrapping System.out a second time would copy
        // every byte into the buffer twice.
        boolean copying = copy != null;
        copy = new ByteArrayOutputStream();
        if (copying) {
            return;
        }
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // Each byte goes to the real stream first, then to the current buffer under the
                // class lock that capture and text also hold.
                out.write(b);
                synchronized (Printed.class) {
                    copy.write(b);
                }
            }
        }, true));
    }

    static synchronized String text() {
        return new String(copy.toByteArray(), StandardCharsets.UTF_8);
    }

    static int count(String regex) {
        // find counts non-overlapping matches of the regex across the whole captured text.
        Matcher matcher = Pattern.compile(regex).matcher(text());
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }
}
