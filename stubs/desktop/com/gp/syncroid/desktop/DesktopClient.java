// Stand-in for the desktop PC client the phone syncs with (another program, which cannot be had
// here). It speaks the app's link protocol on 127.0.0.1 and keeps its items in a store folder:
// contacts.db, events.db and tasks.db, each one SQLite file in the phone's sync-file schema, so a
// user can seed or read them with any SQLite tool. Dates in the store are in the form the phone
// reads ("d M yyyy H:mm:ss"), time zones are the Windows names the phone maps.
// Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
//        -Dexec.mainClass=com.gp.syncroid.desktop.DesktopClient -Dexec.arguments="--store,target/desktop"
// Options: --port N (default WifiConnectionHelper.PORT), --refuse-version (answers verified_0_0),
//          --rebuild-history (answers verified_1_1).
package com.gp.syncroid.desktop;

import com.gp.syncroid.lite.Utility;
import com.syncroid.wifi.WifiConnectionHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

public class DesktopClient {
    static final String[] FILES = {"contacts.db", "events.db", "tasks.db"};
    static final String[] TABLES = {"ContactSyncTable", "EventSyncTable", "TaskSyncTable"};
    static final List<String> UPLOADS = Arrays.asList("phoneToOutlook", "sendEventToOutlook", "sendTaskToOutlook");
    static final List<String> DOWNLOADS = Arrays.asList("outlookToPhone", "getEventFromOutlook", "getTaskFromOutlook");
    /** The tables exactly as the phone's Sync*DatabaseHandler classes create them. */
    static final String[] SCHEMAS = {
        "CREATE TABLE IF NOT EXISTS ContactSyncTable(ID INTEGER PRIMARY KEY,title TEXT,fname TEXT,mname TEXT,lname TEXT,"
            + "suffix TEXT,completeName TEXT,company TEXT,jobtitle TEXT,email1 TEXT,email2 TEXT,email3 TEXT,homephone TEXT,"
            + "mobile TEXT,workphone TEXT,otherphone TEXT,homefax TEXT,workfax TEXT,pager TEXT,assistant TEXT,companyphone TEXT,"
            + "isdn TEXT,primaryno TEXT,workmobile TEXT,homeaddress TEXT,officeaddress TEXT,otheraddress TEXT,website TEXT,"
            + "notes TEXT,lastModified TEXT,flag INT)",
        "CREATE TABLE IF NOT EXISTS EventSyncTable(ID INTEGER PRIMARY KEY,outlook_id TEXT,android_id TEXT,title TEXT,"
            + "dtstart TEXT,dtend TEXT,description TEXT,eventLocation TEXT,allDay TEXT,rrule TEXT,duration TEXT,"
            + "eventTimezone TEXT,availability TEXT,accessLevel TEXT,organizer TEXT,reminders TEXT,attendees TEXT,"
            + "eventColor TEXT,lastDate TEXT,lastModified TEXT,flag TEXT)",
        "CREATE TABLE IF NOT EXISTS TaskSyncTable(ID INTEGER PRIMARY KEY,outlook_id TEXT,android_id TEXT,title TEXT,"
            + "dtstart TEXT,dtend TEXT,description TEXT,rrule TEXT,duration TEXT,eventTimezone TEXT,accessLevel TEXT,"
            + "organizer TEXT,reminders TEXT,lastModified TEXT,flag TEXT)"};
    static final String PHONE_SENDS = "MMM dd, yyyy HH:mm:ss", PHONE_READS = "d M yyyy H:mm:ss", START_DATE = "d MMM yyyy HH:mm:ss";

    private final File store;
    private final int port;
    private final String verified;
    private InputStream in;
    private OutputStream out;
    private byte[] pending;
    /** What this side added, updated and deleted this session: contacts, events, tasks. */
    private int[] counts = new int[9];
    private final String[] startDates = new String[3];

    public DesktopClient(File store, int port, String verified) {
        this.store = store;
        this.port = port;
        this.verified = verified;
    }

    public static void main(String[] args) throws Exception {
        File store = null;
        int port = WifiConnectionHelper.PORT;
        String verified = "verified_1_0";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--store": store = new File(args[++i]); break;
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--refuse-version": verified = "verified_0_0"; break;
                case "--rebuild-history": verified = "verified_1_1"; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (store == null) throw new IllegalArgumentException("--store DIR is required");
        new DesktopClient(store, port, verified).serve();
    }

    public void serve() throws IOException, SQLException {
        store.mkdirs();
        for (int i = 0; i < 3; i++) {
            try (Connection db = open(new File(store, FILES[i]))) {
                create(db, i);
            }
        }
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on " + server.getLocalSocketAddress());
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("phone connected");
                    in = socket.getInputStream();
                    out = socket.getOutputStream();
                    pending = null;
                    session();
                } catch (IOException | SQLException e) {
                    System.out.println("session ended: " + e);
                }
                System.out.println("waiting for the next connection");
            }
        }
    }

    private void session() throws IOException, SQLException {
        counts = new int[9];
        Arrays.fill(startDates, null);
        String message;
        while ((message = next()) != null) {
            if (message.isEmpty()) continue;
            System.out.println("got " + (message.length() > 80 ? message.substring(0, 80) + "..." : message));
            if (message.startsWith("mobilename")) {
                System.out.println("phone is " + new String(message.substring(10).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else if (message.startsWith("version_")) {
                reply(message.equals("version_2.0") ? verified : "verified_0_0");
            } else if (message.equals("reset_history")) {
                reply("reset_done");
            } else if (message.startsWith("EStartDate|||")) {
                startDates[1] = message.substring(13);
            } else if (message.startsWith("TStartDate|||")) {
                startDates[2] = message.substring(13);
            } else if (UPLOADS.contains(message)) {
                upload(UPLOADS.indexOf(message));
            } else if (DOWNLOADS.contains(message)) {
                download(DOWNLOADS.indexOf(message));
            } else if (message.startsWith("sync_summary")) {
                StringBuilder summary = new StringBuilder("sync_summary");
                for (int count : counts) summary.append('_').append(count);
                reply(summary.toString());
                counts = new int[9];
            } else if (message.startsWith("Disconnect|||")) {
                return;
            }
        }
    }

    /** The next message: one read of what the phone sent, its keep-alive pings taken out; null at the end. */
    private String next() throws IOException {
        byte[] chunk = pending;
        pending = null;
        if (chunk == null) {
            byte[] buffer = new byte[65536];
            int read = in.read(buffer);
            if (read < 0) return null;
            chunk = Arrays.copyOf(buffer, read);
        }
        String message = new String(chunk, StandardCharsets.ISO_8859_1);
        int file = message.indexOf("startfile_");
        if (file > 0) {
            pending = message.substring(file).getBytes(StandardCharsets.ISO_8859_1);
            message = message.substring(0, file);
        }
        return file == 0 ? message : message.replace("<<<ping>>>", "");
    }

    private void reply(String message) throws IOException {
        System.out.println("sent " + message);
        out.write(message.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Reads a "startfile_<bytes>" header and the file that follows it into a temporary file. */
    private File receiveFile(String header) throws IOException {
        int digits = 10;
        while (digits < header.length() && Character.isDigit(header.charAt(digits))) digits++;
        int size = Integer.parseInt(header.substring(10, digits));
        byte[] data = new byte[size];
        byte[] head = header.substring(digits).getBytes(StandardCharsets.ISO_8859_1);
        int have = Math.min(head.length, size);
        System.arraycopy(head, 0, data, 0, have);
        if (head.length > size) pending = Arrays.copyOfRange(head, size, head.length);
        while (have < size) {
            int read = in.read(data, have, size - have);
            if (read < 0) throw new IOException("the file ended early");
            have += read;
        }
        File file = File.createTempFile("phone", ".db");
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        return file;
    }

    /** Waits for the phone's file header, passing over pings and empty reads. */
    private String nextFileOr(String word) throws IOException {
        String message;
        while ((message = next()) != null && !message.startsWith("startfile_") && !message.equals(word)) {
            // nothing else is due here
        }
        if (message == null) throw new IOException("the phone went away");
        return message;
    }

    /** The phone sends its items: each row is added, updated or deleted in the store. */
    private void upload(int content) throws IOException, SQLException {
        reply("all");
        File file = receiveFile(nextFileOr("startfile_"));
        try (Connection phone = open(file); Connection db = open(new File(store, FILES[content]))) {
            List<Map<String, Object>> rows = rows(phone, "SELECT * FROM " + TABLES[content]);
            for (Map<String, Object> row : rows) apply(db, content, row);
        }
        file.delete();
        reply("done");
    }

    private void apply(Connection db, int content, Map<String, Object> row) throws SQLException {
        String flag = String.valueOf(row.remove("flag"));
        row.remove("ID");
        String key = content == 0 ? "completeName" : isEmpty(row.get("outlook_id")) ? "android_id" : "outlook_id";
        String name = String.valueOf(row.get(content == 0 ? "completeName" : "title"));
        if (content > 0) fromPhone(row);
        List<Map<String, Object>> found = rows(db, "SELECT * FROM " + TABLES[content] + " WHERE " + key + " = ?", row.get(key));
        if (flag.equals("-1")) {
            if (!found.isEmpty()) {
                update(db, "DELETE FROM " + TABLES[content] + " WHERE " + key + " = ?", row.get(key));
                counts[content * 3 + 2]++;
                System.out.println("deleted " + name);
            }
        } else if (found.isEmpty()) {
            if (content > 0) row.put("outlook_id", UUID.randomUUID().toString());
            insert(db, content, row);
            counts[content * 3]++;
            System.out.println("added " + name);
        } else {
            Map<String, Object> old = found.get(0);
            if (content > 0) row.put("outlook_id", old.get("outlook_id"));
            boolean changed = false;
            for (Map.Entry<String, Object> e : row.entrySet()) {
                changed |= !Objects.equals(text(e.getValue()), text(old.get(e.getKey())));
            }
            if (changed) {
                update(db, "DELETE FROM " + TABLES[content] + " WHERE ID = ?", old.get("ID"));
                insert(db, content, row);
                counts[content * 3 + 1]++;
                System.out.println("updated " + name);
            }
        }
    }

    /** Dates and time zone of an event or task as the desktop keeps them. */
    private static void fromPhone(Map<String, Object> row) {
        for (String column : new String[] {"dtstart", "dtend"}) {
            Object value = row.get(column);
            if (!isEmpty(value)) {
                try {
                    row.put(column, format(PHONE_READS).format(format(PHONE_SENDS).parse(value.toString())));
                } catch (ParseException e) {
                    // kept as the phone sent it
                }
            }
        }
        Object zone = row.get("eventTimezone");
        if (!isEmpty(zone)) row.put("eventTimezone", windowsName(zone.toString()));
    }

    /** The Windows name the phone maps to this zone: the one naming it, else one with the same rules. */
    static String windowsName(String zone) {
        Map<String, String> names = Utility.getHash();
        for (Map.Entry<String, String> e : names.entrySet()) {
            if (e.getValue().equals(zone)) return e.getKey();
        }
        TimeZone tz = TimeZone.getTimeZone(zone);
        for (Map.Entry<String, String> e : names.entrySet()) {
            if (TimeZone.getTimeZone(e.getValue()).hasSameRules(tz)) return e.getKey();
        }
        return zone;
    }

    /** The phone asks for items: its request ("all" or a file) is read, then the store's items go out. */
    private void download(int content) throws IOException, SQLException {
        String request = nextFileOr("all");
        if (request.startsWith("startfile_")) {
            File file = receiveFile(request);
            try (Connection phone = open(file)) {
                System.out.println("phone's request lists " + rows(phone, "SELECT ID FROM " + TABLES[content]).size() + " items");
            }
            file.delete();
        }
        File file = File.createTempFile("desktop", ".db");
        file.delete();
        int count = 0;
        try (Connection db = open(new File(store, FILES[content])); Connection sync = open(file)) {
            create(sync, content);
            Date from = startDate(startDates[content]);
            for (Map<String, Object> row : rows(db, "SELECT * FROM " + TABLES[content])) {
                if (from != null && before(row.get("dtstart"), from)) continue;
                row.remove("ID");
                row.put("flag", 1);
                if (content == 0) {
                    // every address goes out with all its parts, empty ones too, as the phone expects
                    for (String address : new String[] {"homeaddress", "officeaddress", "otheraddress"}) {
                        if (isEmpty(row.get(address))) row.put(address, "sr=::ci=::st=::z=::co=::p=");
                    }
                }
                insert(sync, content, row);
                count++;
            }
        }
        byte[] data = Files.readAllBytes(file.toPath());
        file.delete();
        reply("startfile_" + data.length + "_" + count);
        pause(500);
        out.write(data);
        out.flush();
        System.out.println("sent " + count + " items");
    }

    private static Date startDate(String text) {
        try {
            return text == null ? null : format(START_DATE).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static boolean before(Object dtstart, Date from) {
        try {
            return !isEmpty(dtstart) && format(PHONE_READS).parse(dtstart.toString()).before(from);
        } catch (ParseException e) {
            return false;
        }
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Connection open(File file) throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
    }

    private static void create(Connection db, int content) throws SQLException {
        try (Statement s = db.createStatement()) {
            s.execute(SCHEMAS[content]);
            s.execute("PRAGMA user_version = 1");
        }
    }

    private static List<Map<String, Object>> rows(Connection db, String sql, Object... args) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement s = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) s.setObject(i + 1, args[i]);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= r.getMetaData().getColumnCount(); c++) row.put(r.getMetaData().getColumnName(c), r.getObject(c));
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static void update(Connection db, String sql, Object... args) throws SQLException {
        try (PreparedStatement s = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) s.setObject(i + 1, args[i]);
            s.executeUpdate();
        }
    }

    private static void insert(Connection db, int content, Map<String, Object> row) throws SQLException {
        row.putIfAbsent("flag", 1);
        String columns = String.join(",", row.keySet());
        String marks = String.join(",", java.util.Collections.nCopies(row.size(), "?"));
        update(db, "INSERT INTO " + TABLES[content] + "(" + columns + ") VALUES (" + marks + ")", row.values().toArray());
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
