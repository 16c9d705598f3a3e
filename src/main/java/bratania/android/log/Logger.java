package bratania.android.log;

import android.util.Log;

/**
 * Logger with a tag, an optional prefix and indentation.
 */
public final class Logger {

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * The log tag.
     */
    public final String tag;

    /**
     * The log prefix. Prepended to all the logs.
     */
    public final String prefix;

    /**
     * Tell how many whitespace characters will be added for each level.
     */
    public final int indentSize;

    /**
     * Initial indent.
     */
    public final int indentLevel;

    private int currentIndent;

    /**
     * Initializes a new instance.
     *
     * @param tag         the log tag.
     * @param prefix      the log prefix. Prepended to all the logs.
     * @param indentLevel the initial indent; negative values become 0.
     * @param indentSize  tell how many whitespace characters will be added for each level. The value is clamped to
     * 0..8.
     */
    public Logger(String tag, String prefix, int indentLevel, int indentSize) {
        this.tag = tag;
        this.prefix = prefix;
        // Clamped to 0..8. For example, 12 becomes 8 and -3 becomes 0.
        this.indentSize = Math.min(Math.max(indentSize, 0), 8);
        this.indentLevel = Math.max(indentLevel, 0);

        // Indentation starts at the initial level.
        currentIndent = this.indentLevel;
    }
    /**
     * Initializes a new instance with {@code indentSize} = 4.
     *
     * @param tag         the log tag.
     * @param prefix      the log prefix. Prepended to all the logs.
     * @param indentLevel the initial indent.
     */
    public Logger(String tag, String prefix, int indentLevel) {
        this(tag, prefix, indentLevel, 4);
    }
    /**
     * Initializes a new instance with no {@code indentLevel}.
     *
     * @param tag    the log tag.
     * @param prefix the log prefix. Prepended to all the logs.
     */
    public Logger(String tag, String prefix) {
        this(tag, prefix, 0);
    }

    /**
     * Formats a message.
     *
     * @param message the message to print.
     * @return the result after format.
     */
    private String formatMessage(String message) {
        String s;
        // Without indentation, the prefix and message are joined by one space. A null message
        // leaves the prefix alone, and "" when both are null.
        if (currentIndent <= 0 || indentSize <= 0) {
            if (prefix == null)
                s = message != null ? message : "";
            else if (message == null)
                s = prefix;
            else
                s = prefix + " " + message;
        } else {
            // Pad width is level times size. For example, level 2 and size 4 give "%8s%s", which
            // puts 8 spaces before the message. The prefix is then attached with no space, unlike
            // the branch above. A null message leaves only the padding.
            s = String.format("%" + (currentIndent * indentSize) + "s%s", "", (message != null ? message : ""));
            if (prefix != null) s = prefix + s;
        }

        return s;
    }

    /**
     * Writes an info message to the log.
     *
     * @param message the message.
     */
    @SuppressWarnings("unchecked")
    public <T extends Logger> T info(String message) {
        Log.i(tag, formatMessage(message));
        // The unchecked cast lets subclasses chain calls. If the caller picks a T that this object
        // is not, a ClassCastException is thrown where the result is assigned.
        return (T) this;
    }

    /**
     * Writes a debug message to the log.
     *
     * @param message the message.
     */
    @SuppressWarnings("unchecked")
    public <T extends Logger> T debug(String message) {
        Log.d(tag, formatMessage(message));
        return (T) this;
    }

    /**
     * Writes a warning message to the log.
     *
     * @param message the message.
     */
    @SuppressWarnings("unchecked")
    public <T extends Logger> T warn(String message) {
        Log.w(tag, formatMessage(message));
        return (T) this;
    }

    /**
     * Writes an error message to the log.
     *
     * @param message the error message.
     */
    @SuppressWarnings("unchecked")
    public <T extends Logger> T error(String message) {
        Log.e(tag, formatMessage(message));
        return (T) this;
    }

    /**
     * Writes an error message to the log with a throwable. If {@code tr} is {@code null}, this method will act as
     * {@link bratania.android.log.Logger#error(String) error(String)}.
     *
     * @param message the error message.
     * @param tr      the throwable to be logged.
     */
    @SuppressWarnings("unchecked")
    public <T extends Logger> T error(String message, Throwable tr) {
        // The message is logged first. Then each stack trace line goes out as its own error entry,
        // so every line also gets the prefix and indent.
        return (T) error(message).logStackTrace(tr, Log.ERROR);
    }

    /**
     * Writes an error message with the {@code Throwable}'s message to the log. This method will act as {@link bratania.android.log.Logger#error(String, Throwable)
     * error(String, Throwable)} with the {@code Throwable}'s message.
     *
     * @param tr the throwable to be logged.
     * @see bratania.android.log.Logger#error(String,Throwable)
     */
    @SuppressWarnings("unchecked")
    public <T extends Logger> T error(Throwable tr) {
        // A null throwable logs nothing. A throwable with no message logs a formatted null
        // message, which is the prefix alone or an empty line, followed by the trace.
        return tr != null ? error(tr.getMessage(), tr) : (T) this;
    }

    /**
     * Writes a verbose message to the log.
     *
     * @param message the message.
     */
    @SuppressWarnings("unchecked")
    public <T extends Logger> T verbose(String message) {
        Log.v(tag, formatMessage(message));
        return (T) this;
    }

    /**
     * Logs each line of the stack trace of {@code tr} with the given priority.
     */
    @SuppressWarnings("unchecked")
    protected final <T extends Logger> T logStackTrace(Throwable tr, int priority) {
        // A null throwable logs nothing.
        if (tr != null) {
            final String stacktraceString = getStackTraceString(tr);
            // Each line is logged on its own so long traces are not cut as one entry. A priority
            // other than the five handled below, for example Log.ASSERT, logs nothing.
            for (final String line : stacktraceString.split("\n"))
                switch (priority) {
                    case Log.VERBOSE:
                        verbose(line);
                        break;
                    case Log.DEBUG:
                        debug(line);
                        break;
                    case Log.INFO:
                        info(line);
                        break;
                    case Log.WARN:
                        warn(line);
                        break;
                    case Log.ERROR:
                        error(line);
                        break;
                }
        }

        return (T) this;
    }
}
