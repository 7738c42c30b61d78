/*
 * Writes debug log lines, exception traces and CSV rows to files under DIRECTORY_NAME, and echoes
 * info lines to logcat. Every writing method is gated on BUILD being Debug, so with BUILD set to
 * Release they do nothing. Each call opens its file for appending, writes one entry and closes it.
 * Log files are split per day by a MMddyyyy date in the name, which deleteOldLogFiles parses back
 * to remove old files.
 */
package com.dranorio.utils;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Log {

    public enum Build {Debug, Release}

    public static final String APP_NAME = "Easy Sms Forwarder";
    private static final int BUFFER_SIZE = 8 * 1021;
    public static final Build BUILD = Build.Release;
    private static final String DIRECTORY_NAME = "EasySms Forwarder";
    /**
     * Resolved once when the class loads; PATH() chooses between this and INTERNAL_PATH on every
     * call.
     */
    public static final String EXTERNAL_PATH = Environment.getExternalStorageDirectory() + "/" + DIRECTORY_NAME;
    public static final String INTERNAL_PATH = Environment.getDataDirectory() + "/" + DIRECTORY_NAME;

    /**
     * Creates the directory if needed, then opens today's file, named like "Easy Sms
     * Forwarder_MMddyyyy.log", for appending. Directory errors are only printed, so a missing
     * directory surfaces as the IOException from FileWriter.
     */
    public static BufferedWriter getBufferedWriter() throws IOException {
        try {
            final File dir = new File(PATH());
            if (!dir.exists())
                dir.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This local shadows the field; Log.APP_NAME still refers to the constant.
        String APP_NAME = Log.APP_NAME + "_" + getCurrentDate() + ".log";
        return new BufferedWriter(new FileWriter(PATH() + "/" + APP_NAME, true), BUFFER_SIZE);
    }

    public static String PATH() {
        // INTERNAL_PATH is chosen only when the storage state is null.
        return Environment.getExternalStorageState() == null ? INTERNAL_PATH : EXTERNAL_PATH;
    }

    public static void logException(String tag, Throwable exception) {
        if (BUILD.equals(Build.Debug)) {
            exception.printStackTrace();
            try {
                BufferedWriter bufferedWriter = getBufferedWriter();
                bufferedWriter.append(Common.getCurrentDateTimeString(true)).append("\t").append(APP_NAME).append("/")
                        .append(tag).append("\t/Exception\n").append(android.util.Log.getStackTraceString(exception)).append("\n");
                bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void i(String tag, String msg) {
        if (BUILD.equals(Build.Debug)) {
            android.util.Log.i(tag, msg);
            try {
                BufferedWriter bufferedWriter = getBufferedWriter();
                bufferedWriter.append(Common.getCurrentDateTimeString(true)).append("\t").append(APP_NAME).append("/").append(tag).append("\t").append(msg).append("\n");
                if (bufferedWriter != null) {
                    bufferedWriter.flush();
                    bufferedWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public static void csv(String msg) {
        if (BUILD.equals(Build.Debug)) {
            try {
                // CSV rows go to one undated file whose name has no ".log", so deleteOldLogFiles
                // never removes it.
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(PATH() + "/" + APP_NAME + ".csv", true), BUFFER_SIZE);
                bufferedWriter.append(Common.getCurrentDateTimeString(true)).append(",").append(msg).append("\n");
                bufferedWriter.flush();
                bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Formats today as MMddyyyy in an English locale, falling back to Date.toString() if
     * formatting throws.
     */
    public static String getCurrentDate() {
        Date myDate = new Date(System.currentTimeMillis());
        String converted = "";
        try {
            SimpleDateFormat format = new SimpleDateFormat("MMddyyyy", Locale.ENGLISH);
            converted = format.format(myDate);
        } catch (Exception e) {
            converted = myDate.toString();
        }
        return converted;
    }

    /**
     * Deletes each file whose name contains ".log" when its date, left after stripping ".log" and
     * the APP_NAME prefix and parsed as MMddyyyy, is earlier than Common.getDateMillis(7). The try
     * wraps the whole loop, so one failure, such as an unparseable name, ends the pass.
     */
    public static void deleteOldLogFiles(File logdirectoryPath) {
        try {
            File[] files = logdirectoryPath.listFiles();

            if (files != null && files.length > 0) {
                for (File f : files) {
                    if (f.getName().contains(".log")) {
                        String dummyDate = f.getName();
                        dummyDate = dummyDate.replace(".log", "");
                        dummyDate = dummyDate.replace(APP_NAME + "_", "");
                        long logDate = Common.getDateMillis(7);

                        if (Common.getConvertedDateInMillis(dummyDate, "MMddyyyy") < logDate) {
                            if (f.exists()) {
                                f.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
