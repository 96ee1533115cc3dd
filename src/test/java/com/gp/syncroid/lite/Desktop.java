/*
 * Runs the DesktopClient program in a separate JVM on the test machine and gives tests its output
 * and its SQLite store. start launches it with a fresh temporary store directory and the phone's
 * Wi-Fi port, sends its combined output to a numbered log file, and polls that log until it says
 * listening. output rereads the whole log on each call. seed, exec and rows open the named
 * database in the store for each call and close it again, and close kills the process and waits
 * for it.
 */
package com.gp.syncroid.lite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gp.syncroid.desktop.DesktopClient;
import com.syncroid.wifi.WifiConnectionHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The desktop client stand-in, run as its own program on this machine, and its store. */
final class Desktop implements AutoCloseable {
    /**
     * Counts instances in this JVM, so each gets its own log file: target/desktop-1.log, then -2
     * and so on.
     */
    private static int runs;
    final File store;
    final File log;
    private Process process;

    Desktop() throws IOException {
        store = Files.createTempDirectory("desktop").toFile();
        log = new File("target/desktop-" + (++runs) + ".log");
    }

    Desktop start(String... options) throws IOException, InterruptedException {
        // Reuses the test's own java binary and class path, so DesktopClient runs from the same
        // compiled classes.
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                DesktopClient.class.getName(), "--store", store.getPath(), "--port", "" + WifiConnectionHelper.PORT));
        command.addAll(Arrays.asList(options));
        log.getParentFile().mkdirs();
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // Polls every 50 ms at most 200 times, about 10 s, and returns after that whether or not
        // listening appeared.
        for (int i = 0; i < 200 && !output().contains("listening"); i++) Thread.sleep(50);
        return this;
    }

    String output() throws IOException {
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Override
    public void close() throws InterruptedException {
        if (process != null) {
            process.destroy();
            // Waiting lets the process exit fully before close returns.
            process.waitFor();
            process = null;
        }
    }

    private SQLiteDatabase db(String file) {
        return SQLiteDatabase.openDatabase(new File(store, file).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** Puts an item in the store's file (contacts.db, events.db or tasks.db), as a user of the desktop does. */
    void seed(String file, String table, Object... pairs) {
        ContentValues values = new ContentValues();
        // Arguments alternate column and value; each value is stored as its toString text, so a
        // flag passed as 1 goes in as "1", and a null value stays null.
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], pairs[i + 1] == null ? null : pairs[i + 1].toString());
        try (SQLiteDatabase db = db(file)) {
            db.insertOrThrow(table, null, values);
        }
    }

    /** Changes the store's file with SQL, as a user of the desktop edits an item. */
    void exec(String file, String sql, Object... args) {
        try (SQLiteDatabase db = db(file)) {
            db.execSQL(sql, args);
        }
    }

    /** The store's rows matching the selection, each as column=value text joined by "|". */
    List<String> rows(String file, String table, String selection, String... args) {
        List<String> rows = new ArrayList<>();
        // Rows are ordered by ID, so tests can index them in insert order.
        try (SQLiteDatabase db = db(file); Cursor c = db.query(table, null, selection, args, null, null, "ID")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // Appending a null from getString writes the text null, so SQL NULL columns appear
                // as column=null.
                for (int i = 0; i < c.getColumnCount(); i++) row.append(c.getColumnName(i)).append('=').append(c.getString(i)).append('|');
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
