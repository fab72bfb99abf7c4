/*
 * Reads everything the game loads from resource folders on the classpath: images, MIDI sounds,
 * text banks and whitespace-separated number tables. openArchive picks the folder that entry
 * numbers are resolved in. readEntry and readTable turn a text entry into words, and loadTables
 * files them by name in the shared tables map for table and table2 to look up. Text banks are read
 * from folder "/2" whatever archive is open, and cached until the bank changes or memory is freed.
 * Sound slots keep a player, a state, a loop count and a start time each, indexed by sound id.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Archives, texts, images, sounds and math tables. Archive "/N" is the resource folder N; its
 * entry k is "N/k.png" (an image), "N/k.mid" (a sound) or "N/k.txt" (numbers and words).
 */
class ResourceLoader {

    /**
     * Per sound id: 1 once realized or stopped, 2 once started; slots never loaded stay 0.
     */
    static int[] soundStates = new int[32];
    static int[] loadProgress = new int[4];
    static int[] sinTable = new int[2048];
    /**
     * Filled only through setParam.
     */
    static int[] params = new int[4];

    /** Named tables of the loaded data entries: the first word of a line names it. */
    static Hashtable tables = new Hashtable();

    /**
     * Prefix of every entry path; openArchive must be called before entries are read.
     */
    private static String archive;
    private static Player[] players = new Player[32];
    private static int[] loopCounts = new int[32];
    private static long[] startTimes = new long[32];
    private static int textBank = 1;
    private static int loadedBank;
    /**
     * Cached lines of the loaded text bank, one byte array per line, indexed by text id.
     */
    private static byte[][] texts;

    // ---- archives ----

    static void openArchive(String name) {
        archive = name;
    }

    static void closeArchive() {
        archive = null;
    }

    static InputStream openEntry(int entry, String ext) {
        // A leading "/" makes the path absolute on the classpath, e.g. archive "/4", entry 7,
        // ".txt" gives "/4/7.txt".
        return ResourceLoader.class.getResourceAsStream(archive + "/" + entry + ext);
    }

    static Image loadImage(int entry) {
        try {
            return Image.createImage(archive + "/" + entry + ".png");
        } catch (Exception e) {
            // A missing or unreadable image yields null, so callers must check for it.
            return null;
        }
    }

    /** Reads entry k of the open archive as text; null if it has none. */
    static String readEntry(int entry) {
        InputStream in = openEntry(entry, ".txt");
        if (in == null)
            return null;
        StringBuffer b = new StringBuffer();
        try {
            byte[] buf = new byte[1024];
            int n;
            // Each byte becomes one char in 0..255; the mask stops bytes above 127 turning into
            // negative chars.
            while ((n = in.read(buf)) > 0)
                for (int i = 0; i < n; i++)
                    b.append((char) (buf[i] & 0xff));
            in.close();
        } catch (Exception e) {
        }
        // On a read error the text read so far is returned, which may be partial.
        return b.toString();
    }

    /** The lines of a text entry that are neither blank nor comments, each split into words. */
    static String[][] readTable(int entry) {
        String text = readEntry(entry);
        Vector rows = new Vector();
        if (text != null) {
            int start = 0;
            // The <= lets a last line with no trailing newline be read. A trailing newline leaves
            // an empty line here, which is then skipped.
            while (start <= text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0)
                    end = text.length();
                String line = text.substring(start, end).trim();
                // Trimming drops a '\r' from CRLF files. Lines starting with '#' are comments,
                // e.g. "a 1\n#x\n" gives one row, ["a","1"].
                if (line.length() > 0 && line.charAt(0) != '#')
                    rows.addElement(split(line));
                start = end + 1;
            }
        }
        String[][] table = new String[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    private static String[] split(String line) {
        Vector words = new Vector();
        int i = 0;
        // Any char up to ' ' separates words, including tabs and control chars, e.g. "x  12\t0xff"
        // gives ["x","12","0xff"].
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) <= ' ')
                i++;
            int wordStart = i;
            while (i < line.length() && line.charAt(i) > ' ')
                i++;
            if (i > wordStart)
                words.addElement(line.substring(wordStart, i));
        }
        String[] r = new String[words.size()];
        words.copyInto(r);
        return r;
    }

    static int[] ints(String[] row) {
        int[] r = new int[row.length];
        for (int i = 0; i < row.length; i++)
            r[i] = number(row[i]);
        return r;
    }

    /** A decimal number, or a hexadecimal one written 0x... (colours). */
    private static int number(String w) {
        // Hex is parsed as a long and cast, so colours above 0x7fffffff wrap negative, e.g.
        // "0xff000000" gives -16777216. A malformed word throws NumberFormatException, which is
        // not caught here.
        return w.startsWith("0x") ? (int) Long.parseLong(w.substring(2), 16) : Integer.parseInt(w);
    }

    // ---- texts ----

    static byte[] getText(int id) {
        // The bank is reloaded when freeCache has dropped it or setTextBank has chosen another
        // one.
        if (texts == null || loadedBank != textBank) {
            // Switches to "/2" only for this read and restores the caller's archive afterwards.
            String saved = archive;
            archive = "/2";
            String all = readEntry(textBank);
            archive = saved;
            Vector lines = new Vector();
            int start = 0;
            while (all != null && start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0)
                    end = all.length();
                // Blank lines are kept, unlike in readTable, so line i is text id i; a trailing
                // '\r' is stripped.
                lines.addElement(all.substring(start, end > start && all.charAt(end - 1) == '\r' ? end - 1 : end));
                start = end + 1;
            }
            texts = new byte[lines.size()][];
            for (int i = 0; i < texts.length; i++) {
                String line = (String) lines.elementAt(i);
                byte[] lineBytes = new byte[line.length()];
                int n = 0;
                for (int j = 0; j < line.length(); j++) {
                    char c = line.charAt(j);
                    // The two characters backslash and n become a single byte 10, which
                    // measureText skips as a line break.
                    if (c == '\\' && j + 1 < line.length() && line.charAt(j + 1) == 'n') {
                        c = 10;
                        j++;
                    }
                    lineBytes[n++] = (byte) c;
                }
                // Escapes make a line shorter than its string, so only the n bytes written are
                // kept.
                texts[i] = new byte[n];
                System.arraycopy(lineBytes, 0, texts[i], 0, n);
            }
            loadedBank = textBank;
        }
        // An id out of range gives an empty array rather than an exception.
        if (id < 0 || id >= texts.length)
            return new byte[0];
        // Returns a copy, so a caller may change it without touching the cache.
        byte[] r = new byte[texts[id].length];
        System.arraycopy(texts[id], 0, r, 0, r.length);
        return r;
    }

    static void setTextBank(int bank) {
        textBank = bank;
    }

    // ---- game data ----

    /** Reads the named tables of entry k of the open archive into tables. */
    static void loadTables(int entry) {
        String[][] rows = readTable(entry);
        for (int i = 0; i < rows.length; i++) {
            // The first word is the table name and the rest are numbers, so a name alone gives an
            // empty table. A repeated name replaces the earlier table, and tables from earlier
            // loads stay in the map.
            int[] v = new int[rows[i].length - 1];
            for (int j = 0; j < v.length; j++)
                v[j] = number(rows[i][j + 1]);
            tables.put(rows[i][0], v);
        }
    }

    /** Table name, or an empty one. */
    static int[] table(String name) {
        int[] v = (int[]) tables.get(name);
        // Unknown names give a fresh empty array, never null.
        return v != null ? v : new int[0];
    }

    /** Rows name.0, name.1, ... of a two-level table. */
    static int[][] table2(String name) {
        int n = 0;
        // Counts rows from name.0 up to the first missing index, e.g. "car.0", "car.1", "car.3"
        // give 2 rows.
        while (tables.get(name + "." + n) != null)
            n++;
        int[][] r = new int[n][];
        for (int i = 0; i < n; i++)
            r[i] = table(name + "." + i);
        return r;
    }

    static byte[] bytes(int[] v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++)
            r[i] = (byte) v[i];
        return r;
    }

    static short[] shorts(int[] v) {
        short[] r = new short[v.length];
        for (int i = 0; i < v.length; i++)
            r[i] = (short) v[i];
        return r;
    }

    /** Boot data of "/4": the progress tables of the chapters. */
    static void loadEntry(int entry) {
        loadTables(entry);
        // The tables must be loaded before GameCanvas reads them, so this order matters.
        GameCanvas.loadProgressTables();
    }

    /** A level bank of "/4" into the tables that loadStage unpacks. */
    static void loadBank(int bank, Object store) {
        loadTables(bank);
    }

    /** Load parameters (0 = the game mode of the run being loaded). */
    static void setParam(int param, int value) {
        params[param] = value;
    }

    static void continueLoading() {
        // Only index 0 of loadProgress is advanced.
        loadProgress[0]++;
    }

    /** Low memory (71, 72): the text bank is read again when next needed. */
    static void freeCache() {
        texts = null;
        System.gc();
    }

    // ---- sounds ----

    static void loadSounds(int first, int last, int unused) {
        for (int id = 0; id < players.length; id++) {
            // A negative first or last leaves that side open, e.g. first 3, last 5 loads ids 3..5.
            if (first >= 0 && id < first || last >= 0 && id > last)
                continue;
            InputStream in = openEntry(id, ".mid");
            if (in == null)
                break;
            try {
                players[id] = Manager.createPlayer(in, "audio/midi");
                // Realizing here means playSound only has to rewind and start the player.
                players[id].realize();
                soundStates[id] = 1;
            } catch (Throwable e) {
                // A failed sound leaves its slot null, which playSound and stopSound ignore.
                players[id] = null;
            }
        }
    }

    static void playSound(int id, int a, int loops) {
        // With sound off or no player nothing happens, and the state is left as it was.
        if (!GameCanvas.soundOn || players[id] == null)
            return;
        try {
            // Stopping and rewinding first makes a replay start from the beginning.
            stopSound(id);
            players[id].setLoopCount(loops);
            players[id].start();
            loopCounts[id] = loops;
            startTimes[id] = System.currentTimeMillis();
            soundStates[id] = 2;
        } catch (Throwable e) {
        }
    }

    static void stopSound(int id) {
        if (players[id] == null)
            return;
        try {
            players[id].stop();
            players[id].setMediaTime(0);
        } catch (Throwable e) {
        }
        // Stop errors are ignored, and the slot is marked stopped in any case.
        soundStates[id] = 1;
    }

    /** A phone with no audio keeps a player started for ever: the time played decides. */
    static boolean isSoundPlaying(int id) {
        if (players[id] == null || players[id].getState() != Player.STARTED)
            return false;
        // A negative loop count (MMAPI's -1 means loop for ever) counts as playing for as long as
        // the player stays started.
        if (loopCounts[id] < 0)
            return true;
        long length = players[id].getDuration();
        // getDuration is in microseconds, so elapsed milliseconds are multiplied by 1000. For
        // example, a 2,000,000 µs clip with 3 loops plays for 6000 ms. An unknown duration (-1)
        // counts as not playing.
        return length > 0 && (System.currentTimeMillis() - startTimes[id]) * 1000 < length * loopCounts[id];
    }

    // ---- math ----

    static int angleTo(int dx, int dy) {
        // Angles use 256 units per turn: radians times 128/π, masked to 0..255. For example, (0,1)
        // gives 64, (-1,0) gives 128, and (0,-1) gives -64 & 0xff = 192.
        return (int) (Math.atan2(dy, dx) * 128 / Math.PI) & 0xff;
    }

    static int approxDistance(int dx, int dy, int k) {
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        // Larger axis plus half the smaller, e.g. (3,4) gives 4+1=5 and (10,10) gives 15 against a
        // true 14.14.
        return dx > dy ? dx + (dy >> 1) : dy + (dx >> 1);
    }
}
