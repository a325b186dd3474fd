/*
 * Keeps a shared, bounded, time-stamped log of card reader activity that CcidSession and
 * TachographCardIdentification append to, and that callers read back either as a JS array or as
 * one text block. All access synchronizes on LINES, so appends and exports from different threads
 * see a consistent list, oldest line first.
 */
package co.uk.ralledex.drivershours.cardreader;

import com.getcapacitor.JSArray;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;

/** In-memory log for native card reader (keeps the most recent lines). */
public final class CardReaderLog {
    private static final int MAX_LINES = 80;
    private static final Deque<String> LINES = new ArrayDeque<>(MAX_LINES + 1);
    /** SimpleDateFormat is not thread-safe, so line() formats only while holding the lock. */
    private static final SimpleDateFormat TIME =
            new SimpleDateFormat("HH:mm:ss", Locale.UK);

    private CardReaderLog() {}

    public static void clear() {
        synchronized (LINES) {
            LINES.clear();
        }
    }

    public static void line(String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        synchronized (LINES) {
            String stamped = TIME.format(new Date()) + " " + message;
            // Eviction happens before the add, so the log never exceeds 80 entries: with 80
            // stored, the oldest line is dropped and then the new one is appended.
            while (LINES.size() >= MAX_LINES) {
                LINES.removeFirst();
            }
            LINES.addLast(stamped);
        }
    }

    public static JSArray toJsArray() {
        JSArray out = new JSArray();
        synchronized (LINES) {
            for (String line : LINES) {
                out.put(line);
            }
        }
        return out;
    }

    public static String toPlainText() {
        synchronized (LINES) {
            if (LINES.isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (String line : LINES) {
                sb.append(line).append('\n');
            }
            // trim removes the final newline, so the text ends on the last log line.
            return sb.toString().trim();
        }
    }
}
