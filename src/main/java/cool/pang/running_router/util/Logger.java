package cool.pang.running_router.util;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log methods are empty, so nothing is written. openLogFile, formatLog and closeStream are not
 * called here, and dateFormat is never set, so formatLog would throw if it were called.
 */
public class Logger {
    /**
     * Logging is switched off, so the log methods do nothing.
     */
    public static final boolean DEBUG = false;

    /**
     * Minimum log level.
     */
    public static int logLevel = 1;

    /**
     * Formats the date
     */
    private static SimpleDateFormat dateFormat = null;

    /**
     * Opens the log-file.
     *
     * @return an open file stream for the log-file.
     * @throws FileNotFoundException if log-file cannot be opened.
     */
    private static FileOutputStream openLogFile() throws FileNotFoundException {
        // Returns null when external storage is not mounted, so callers must check before writing.
        FileOutputStream os = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED) == true) {
            String logFileName = "LuXiaoPang.log";
            String logDir = Environment.getExternalStorageDirectory().toString();
            File f = new File(logDir + "/" + logFileName);

            // Opens in append mode, so each run adds to the same log file.
            os = new FileOutputStream(f, true);
        }

        return os;
    }

    /**
     * Formats the given messages into a log line.
     *
     * @param sender  the sender / class which submitted the entry.
     * @param message the message to format.
     * @param level   the log level / severity of the log message.
     * @return a formated log line.
     */
    private static String formatLog(String sender, String message, String level) {
        // The line has the form sender---date---message---level--- and ends with CRLF.
        StringBuilder logMessage = new StringBuilder();
        logMessage.append(sender).append("---");
        String dt = dateFormat.format(new Date());
        logMessage.append(dt).append("---");
        logMessage.append(message).append("---");
        logMessage.append(level).append("---");
        logMessage.append("\r\n");
        return logMessage.toString();
    }

    public static void verbose(String sender, String message) {
    }

    public static void debug(String sender, String message) {
    }

    public static void info(String sender, String message) {
    }

    public static void warn(String sender, String message) {
    }

    public static void error(String sender, String message) {
    }

    public static void fatal(String sender, String message) {
    }

    /**
     * Safely closes output-stream.
     *
     * @param os the opened output stream to be closed.
     */
    private static void closeStream(FileOutputStream os) {
        try {
            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
