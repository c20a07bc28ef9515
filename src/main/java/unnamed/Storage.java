/*
 * Keeps three kinds of static state: pack entries with ids 0 to 299, the strings of the current
 * language with per-id overrides, arguments and a list of runtime lines, and one record per record
 * store. An entry is either a blank-separated table parsed from /data/ID.txt into one int array
 * with row offsets, or an image from /img/ID.png when no table exists. ensure loads an entry once,
 * on first access or from the loader thread, which walks every id, reports progress to
 * GameController and then hands over row tables. Record writes are staged by writeRecord and reach
 * the store only on saveRecord.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Pack entries (tables from /data/ID.txt, images from /img/ID.png), the strings of the current
 * language, the record stores and a few stream helpers. Pack entries load on first use, and the
 * loader thread started by startLoading loads them all up front.
 */
public final class Storage {
	/**
	 * Ids 0 to 299 are valid; ensure rejects any other id, so every getter returns its empty value
	 * for it.
	 */
	private static final int PACK_SIZE = 300;

	private static final String EMPTY = "";

	public static final String[] languageCodes = {"en", "fr"};

	/**
	 * Replaced by setLanguage with the index of the chosen code.
	 */
	public static int languageIndex = 5;

	/** 0 = not started, 1 = loading, 2 = done. */
	public static int loadState;

	/**
	 * Loader progress on a scale of 0 to 160, set by loadAll.
	 */
	public static int loadProgress;

	/**
	 * Counts entries that loaded as a table or an image; absent or failed ids are not counted.
	 */
	public static int loadedCount;

	/**
	 * tried[id] turns true after the first load attempt, whether or not data was found, so a
	 * missing id is not looked up again until clearPack.
	 */
	private static boolean[] tried;
	private static Image[] images;
	/** All cells of a table, row after row; rowStarts[id][r] is the offset of row r, plus one end offset. */
	private static int[][] cells;
	private static int[][] rowStarts;
	/**
	 * Allocated once and not reset by clearPack; a reload overwrites the slot.
	 */
	private static int[] widths = new int[PACK_SIZE];
	private static int[] heights = new int[PACK_SIZE];
	/** Byte cells handed out by getTable; tableValue reads these once they exist. */
	private static byte[][] liveTables;
	/**
	 * Cached palette-index bytes per id, built by imageSource.
	 */
	private static byte[][] sources;

	/**
	 * Strings of the current language by id; null slots read as empty.
	 */
	private static String[] texts = new String[256];
	/**
	 * Strings from setText; they win over texts and are never filled with arguments.
	 */
	private static String[] overrides = new String[256];
	private static String[][] args = new String[256][];
	/**
	 * Runtime strings, indexed by the value addText returns.
	 */
	private static Vector lines = new Vector();
	/**
	 * Fitted row labels for rows 0 to 23.
	 */
	private static final String[] labels = new String[24];

	private static RecordStore[] stores;
	/**
	 * Bytes staged per store by writeRecord, committed by saveRecord.
	 */
	private static byte[][] pending;
	/**
	 * Outcome of the last read or write, as reported by lastStatus.
	 */
	private static int status;

	private Storage() {
	}

	static {
		// The pack arrays must exist before any ensure call.
		clearPack();
	}

	/**
	 * Forgets every loaded entry and cache.
	 */
	private static void clearPack() {
		tried = new boolean[PACK_SIZE];
		images = new Image[PACK_SIZE];
		cells = new int[PACK_SIZE][];
		rowStarts = new int[PACK_SIZE][];
		liveTables = new byte[PACK_SIZE][];
		sources = new byte[PACK_SIZE][];
	}

	// ---- pack entries

	private static boolean ensure(int id) {
		if (id < 0 || id >= PACK_SIZE) {
			return false;
		}
		// tried is read here without the lock; load checks it again while holding the lock, so two
		// threads asking for one id parse it only once.
		if (!tried[id]) {
			load(id);
		}
		return true;
	}

	private static synchronized void load(int id) {
		if (tried[id]) {
			return;
		}
		// A table file takes precedence; the image path is only tried when no table resource
		// exists.
		byte[] data = readResource(path("/data/", id, ".txt"));
		if (data != null) {
			try {
				// parseTable assigns nothing until it has finished, so a malformed table leaves
				// cells null and the id counts as tried but not loaded.
				parseTable(id, data);
				loadedCount++;
			} catch (RuntimeException e) {
				System.err.println(new StringBuffer().append("bad table ").append(id).append(": ").append(e).toString());
			}
		} else {
			InputStream in = Storage.class.getResourceAsStream(path("/img/", id, ".png"));
			if (in != null) {
				try {
					Image image = Image.createImage(in);
					images[id] = image;
					widths[id] = image.getWidth();
					heights[id] = image.getHeight();
					loadedCount++;
				} catch (IOException e) {
				} finally {
					closeQuietly(in);
				}
			}
		}
		// Set even after a failure, so ensure never retries the id.
		tried[id] = true;
	}

	private static String path(String dir, int id, String ext) {
		return new StringBuffer().append(dir).append(id).append(ext).toString();
	}

	private static byte[] readResource(String name) {
		InputStream in = Storage.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		// Reads in 1 KB chunks until read reports the end; an IOException yields null, as if the
		// resource were absent.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			return null;
		} finally {
			closeQuietly(in);
		}
		return out.toByteArray();
	}

	/**
	 * One row per non-empty line, cells split on blanks. A first line "@ W H" gives the entry's
	 * dimensions; otherwise W is the first row's cell count and H the row count.
	 */
	private static void parseTable(int id, byte[] d) {
		Vector rows = new Vector();
		int total = 0;
		int w = -1;
		int h = -1;
		// Lines end at '\n'; a '\r' before it is treated as a blank like any byte up to ' ', so
		// CRLF files parse the same way.
		for (int pos = 0, n = d.length; pos < n; ) {
			int end = pos;
			while (end < n && d[end] != '\n') {
				end++;
			}
			int first = pos;
			while (first < end && d[first] <= ' ') {
				first++;
			}
			// Only an '@' line that comes before any row and before another header is taken as the
			// header.
			if (first < end && d[first] == '@' && rows.isEmpty() && w < 0) {
				int[] header = parseLine(d, first + 1, end);
				w = header[0];
				h = header[1];
			} else {
				int[] row = parseLine(d, first, end);
				if (row != null) {
					rows.addElement(row);
					total += row.length;
				}
			}
			pos = end + 1;
		}
		int count = rows.size();
		int[] all = new int[total];
		int[] starts = new int[count + 1];
		// Example: rows [1 2] and [3 4 5] give all = [1,2,3,4,5] and starts = [0,2,5].
		for (int r = 0, offset = 0; r < count; r++) {
			int[] row = (int[]) rows.elementAt(r);
			System.arraycopy(row, 0, all, offset, row.length);
			starts[r + 1] = offset += row.length;
		}
		cells[id] = all;
		rowStarts[id] = starts;
		// Without a header the width is the first row's length, starts[1], and the height the row
		// count; a table with no rows is 0 by 0.
		widths[id] = w >= 0 ? w : (count > 0 ? starts[1] : 0);
		heights[id] = h >= 0 ? h : count;
	}

	private static int[] parseLine(byte[] d, int start, int end) {
		// A line of L bytes holds at most (L + 1) / 2 blank-separated cells; "1 2 3" has 5 bytes
		// and 3 cells.
		int[] values = new int[(end - start + 1) >> 1];
		int n = 0;
		for (int i = start; i < end; ) {
			if (d[i] <= ' ') {
				i++;
				continue;
			}
			int j = i;
			while (j < end && d[j] > ' ') {
				j++;
			}
			values[n++] = parseCell(new String(d, i, j - i));
			i = j;
		}
		// A blank line yields null and adds no row.
		if (n == 0) {
			return null;
		}
		int[] row = new int[n];
		System.arraycopy(values, 0, row, 0, n);
		return row;
	}

	// Hex cells may exceed 0x7fffffff, so they are parsed as long and cast.
	private static int parseCell(String s) {
		// The sign is split off first, so "-0x10" parses as -16.
		boolean negative = s.charAt(0) == '-';
		String digits = negative ? s.substring(1) : s;
		boolean hex = digits.startsWith("0x") || digits.startsWith("0X");
		long value = hex ? Long.parseLong(digits.substring(2), 16) : Long.parseLong(digits);
		// Example: "0xff000000" is 4278190080 as a long and becomes -16777216 after the cast.
		return (int) (negative ? -value : value);
	}

	/**
	 * Keeps the low 8 bits of each cell, so 200 becomes -56.
	 */
	private static byte[] toBytes(int[] c, int from, int to) {
		byte[] b = new byte[to - from];
		for (int i = from; i < to; i++) {
			b[i - from] = (byte) c[i];
		}
		return b;
	}

	/**
	 * One byte array per row; a missing or failed table gives an empty array rather than null.
	 */
	private static byte[][] rowBytes(int id) {
		if (!ensure(id) || cells[id] == null) {
			return new byte[0][];
		}
		int[] starts = rowStarts[id];
		byte[][] rows = new byte[starts.length - 1][];
		for (int r = 0; r < rows.length; r++) {
			rows[r] = toBytes(cells[id], starts[r], starts[r + 1]);
		}
		return rows;
	}

	/**
	 * Before getTable is called this reads the int cells; afterwards it reads the live bytes at
	 * row times the first row's width plus col, so values come back as signed bytes and changes
	 * callers make to those bytes show here.
	 */
	public static int tableValue(int id, int row, int col) {
		if (!ensure(id) || cells[id] == null) {
			return 0;
		}
		byte[] live = liveTables[id];
		if (live != null) {
			return live[row * rowStarts[id][1] + col];
		}
		return cells[id][rowStarts[id][row] + col];
	}

	/**
	 * The header's H, or the row count.
	 */
	public static int tableSize(int id) {
		return ensure(id) ? heights[id] : 0;
	}

	/**
	 * Built once and kept, so every caller gets the same array.
	 */
	public static byte[] getTable(int id) {
		if (!ensure(id)) {
			return null;
		}
		if (liveTables[id] == null) {
			liveTables[id] = getBytes(id);
		}
		return liveTables[id];
	}

	/**
	 * Unsigned big-endian 16-bit value: bytes 0x01 and 0x2C give 300.
	 */
	public static int readValue(byte[] d, int off) {
		return (d[off] & 0xff) << 8 | d[off + 1] & 0xff;
	}

	/** The shared cell array; callers must not change it. */
	public static int[] readArray(int id) {
		return ensure(id) ? cells[id] : null;
	}

	/**
	 * A fresh copy of every cell narrowed to 16 bits.
	 */
	public static short[] getShorts(int id) {
		if (!ensure(id) || cells[id] == null) {
			return null;
		}
		int[] c = cells[id];
		short[] s = new short[c.length];
		for (int i = 0; i < c.length; i++) {
			s[i] = (short) c[i];
		}
		return s;
	}

	/**
	 * A fresh copy of every cell narrowed to bytes, with row boundaries dropped.
	 */
	public static byte[] getBytes(int id) {
		if (!ensure(id) || cells[id] == null) {
			return null;
		}
		return toBytes(cells[id], 0, cells[id].length);
	}

	/**
	 * Null for table entries and for images dropped by splashFinished.
	 */
	public static Image getImage(int id) {
		return ensure(id) ? images[id] : null;
	}

	/**
	 * For a table these are the header's W and H or the derived ones.
	 */
	public static int getImageWidth(int id) {
		return ensure(id) ? widths[id] : 0;
	}

	public static int getImageHeight(int id) {
		return ensure(id) ? heights[id] : 0;
	}

	/** Row 0 of an indexed image: its ARGB palette, as a fresh array. */
	public static int[] imageData(int id) {
		if (!ensure(id) || cells[id] == null) {
			return null;
		}
		int[] palette = new int[rowStarts[id][1]];
		System.arraycopy(cells[id], 0, palette, 0, palette.length);
		return palette;
	}

	/** Rows 1..H of an indexed image: W x H palette indices. */
	public static byte[] imageSource(int id) {
		if (!ensure(id) || cells[id] == null) {
			return null;
		}
		// Built on the first call; every later call returns the same array.
		if (sources[id] == null) {
			sources[id] = toBytes(cells[id], rowStarts[id][1], cells[id].length);
		}
		return sources[id];
	}

	// ---- loader

	public static void startLoading() {
		// Set before the thread starts, so callers see loading before the first entry arrives.
		loadState = 1;
		new Thread() {
			public void run() {
				loadAll();
			}
		}.start();
	}

	private static void loadAll() {
		for (int id = 0; id < PACK_SIZE; id++) {
			ensure(id);
			// GameController is told once ids 0 to 2 are available, while the rest goes on
			// loading.
			if (id == 2) {
				GameController.finishLoad(1);
			}
			// Id 0 gives 0, id 149 gives 80 and id 299 gives 160; a redraw is requested only when
			// the integer changes.
			int progress = (id + 1) * 160 / PACK_SIZE;
			if (progress != loadProgress) {
				loadProgress = progress;
				GameController.refreshRender();
			}
		}
		// After every id has been tried, the row tables of ids 4 to 7 and 30 to 59 go to
		// GameController and GameEngine; id 5 contributes only its first row.
		GameController.itemTable = rowBytes(4);
		byte[][] kinds = rowBytes(5);
		GameController.kindCodes = kinds.length > 0 ? kinds[0] : new byte[0];
		GameController.slotInfo = rowBytes(6);
		GameEngine.softKeyLabels = rowBytes(7);
		byte[][][] levels = new byte[30][][];
		for (int s = 0; s < 30; s++) {
			levels[s] = rowBytes(30 + s);
		}
		GameController.levelTables = levels;
		// loadState becomes 2 before nextStep, so the next step sees loading as done.
		loadState = 2;
		GameController.nextStep();
	}

	/**
	 * These ids stay marked tried, so getImage returns null for them until shutdown clears the
	 * pack.
	 */
	public static void splashFinished(int i) {
		if (i >= 0 && i < 3) {
			images[i] = null;
		}
	}

	// ---- text

	/** Loads the string table of code now; an unknown code falls back to index 0. */
	public static void setLanguage(String code) {
		// With distinct codes at most one matches; any other code keeps index 0.
		int index = 0;
		for (int i = 0; i < languageCodes.length; i++) {
			if (languageCodes[i].equals(code)) {
				index = i;
			}
		}
		// A fresh table replaces the old one whole, so a missing language file leaves every id
		// empty.
		String[] table = new String[256];
		byte[] data = readResource(new StringBuffer().append("/lang/").append(languageCodes[index]).append(".txt").toString());
		if (data != null) {
			String s;
			try {
				s = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				s = new String(data);
			}
			// Skips a leading byte order mark.
			int pos = s.length() > 0 && s.charAt(0) == '\uFEFF' ? 1 : 0;
			while (pos < s.length()) {
				int end = s.indexOf('\n', pos);
				if (end < 0) {
					end = s.length();
				}
				// Drops a '\r' before the newline; "25 Back\r" stores "Back" at id 25, while "7"
				// or "7 " stores the empty string.
				String line = s.substring(pos, end > pos && s.charAt(end - 1) == '\r' ? end - 1 : end);
				pos = end + 1;
				int space = line.indexOf(' ');
				try {
					int id = Integer.parseInt(space < 0 ? line : line.substring(0, space));
					table[id] = space < 0 || space == line.length() - 1 ? EMPTY : line.substring(space + 1);
				} catch (RuntimeException e) {
					// blank lines and ids outside 0..255 are skipped
				}
			}
		}
		texts = table;
		languageIndex = index;
	}

	/** Never null; unknown ids give the one shared empty string. */
	public static String text(int id) {
		// Lookup order: override, then the table string with its arguments filled in, else empty.
		if (id < 0 || id >= texts.length) {
			return EMPTY;
		}
		if (overrides[id] != null) {
			return overrides[id];
		}
		String s = texts[id];
		if (s == null) {
			return EMPTY;
		}
		return args[id] == null ? s : fill(s, args[id]);
	}

	// %0..%3 become the args; inserted args are never scanned again.
	private static String fill(String s, String[] a) {
		StringBuffer sb = null;
		int from = 0;
		// Stops one short of the end, since a '%' needs a digit after it; "%0 of %1" with {"3",
		// "5"} gives "3 of 5", while "%7", or "%1" with one argument, stays as written.
		for (int i = 0, n = s.length() - 1; i < n; i++) {
			int k = s.charAt(i + 1) - '0';
			if (s.charAt(i) == '%' && k >= 0 && k <= 3 && k < a.length && a[k] != null) {
				if (sb == null) {
					sb = new StringBuffer();
				}
				sb.append(s.substring(from, i)).append(a[k]);
				from = i + 2;
				// Skips the digit just consumed.
				i++;
			}
		}
		// Without any substitution the input string itself is returned.
		return sb == null ? s : sb.append(s.substring(from)).toString();
	}

	public static void setText(int id, String s) {
		if (id >= 0 && id < overrides.length) {
			overrides[id] = s;
		}
	}

	public static void setTextArgs(int id, String[] a) {
		if (id >= 0 && id < args.length) {
			// The array is stored as given, so later changes to it show in text.
			args[id] = a;
		}
	}

	public static void setTextArg(int id, String a) {
		setTextArgs(id, new String[]{a});
	}

	public static void resetDynamicTexts(int n) {
		// n is only the initial capacity; with the list emptied, lineText gives the empty string
		// for every old index.
		lines = new Vector(n);
	}

	public static int addText(String s) {
		lines.addElement(s);
		return lines.size() - 1;
	}

	public static String lineText(int i) {
		return i >= 0 && i < lines.size() ? (String) lines.elementAt(i) : EMPTY;
	}

	/** Stores s for the row, cut down with a trailing ".." until it fits maxW. */
	public static void fitLabel(String s, int row, int maxW, Font f) {
		// Cuts one character at a time from the original prefix and appends "..", so "Options"
		// becomes "Option..", then "Optio.." and so on; when n reaches 0 the label is ".." even if
		// that still does not fit.
		for (int n = s.length() - 1; n >= 0 && f.stringWidth(s) > maxW; n--) {
			s = new StringBuffer().append(s.substring(0, n)).append("..").toString();
		}
		// row must lie in 0 to 23.
		labels[row] = s;
	}

	public static String rowLabel(int row) {
		return row >= 0 && row < labels.length && labels[row] != null ? labels[row] : EMPTY;
	}

	public static int measure(String s, Font f) {
		return f.stringWidth(s);
	}

	public static int measureText(int id, Font f) {
		return measure(text(id), f);
	}

	/** Game milliseconds as "m:ss.hh", with '-' for negative values. */
	public static String formatTime(int ms) {
		return time(ms, false);
	}

	/** As formatTime with two-digit minutes: "mm:ss.hh". */
	public static String formatTimeLong(int ms) {
		return time(ms, true);
	}

	private static String time(int ms, boolean longForm) {
		StringBuffer sb = new StringBuffer();
		// The sign is written once and the rest works on the magnitude.
		if (ms < 0) {
			sb.append('-');
			ms = -ms;
		}
		int minutes = GameEngine.minutes(ms);
		// Only the long form pads single-digit minutes; seconds and hundredths are always padded.
		if (longForm && minutes < 10) {
			sb.append('0');
		}
		sb.append(minutes).append(':');
		pad(sb, GameEngine.seconds(ms)).append('.');
		return pad(sb, GameEngine.hundredths(ms)).toString();
	}

	/**
	 * Pads values 0 to 9 to two digits, so 5 becomes "05".
	 */
	private static StringBuffer pad(StringBuffer sb, int value) {
		if (value < 10) {
			sb.append('0');
		}
		return sb.append(value);
	}

	// ---- record stores: store s is names[s], holding one record

	public static void openStores(String[] names) {
		stores = new RecordStore[names.length];
		pending = new byte[names.length][];
		for (int s = 0; s < names.length; s++) {
			try {
				// A store that fails to open stays null; reads then report nothing stored and
				// saves do nothing.
				stores[s] = RecordStore.openRecordStore(names[s], true);
			} catch (Exception e) {
			}
		}
	}

	private static RecordStore store(int s) {
		return stores != null && s >= 0 && s < stores.length ? stores[s] : null;
	}

	/**
	 * Returns the first enumerated record's id, or -1 for an empty store; the enumeration is
	 * destroyed in either case.
	 */
	private static int recordId(RecordStore rs) throws Exception {
		RecordEnumeration e = rs.enumerateRecords(null, null, false);
		try {
			return e.hasNextElement() ? e.nextRecordId() : -1;
		} finally {
			e.destroy();
		}
	}

	/** Null with status 1 when nothing usable is stored. */
	public static byte[] readRecord(int s, boolean flag) {
		// Status turns 0 only when a non-empty record is read, so an empty record such as
		// createRecord writes counts as nothing stored.
		status = 1;
		RecordStore rs = store(s);
		try {
			int id;
			// Record ids start at 1, so -1 means no record.
			if (rs != null && (id = recordId(rs)) > 0) {
				byte[] b = rs.getRecord(id);
				if (b != null && b.length > 0) {
					status = 0;
					return b;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static int[] readInts(int s) {
		byte[] b = readRecord(s, false);
		// Fewer than 4 bytes hold no whole value; bytes past the last multiple of 4 are ignored.
		if (b == null || b.length < 4) {
			status = 1;
			return null;
		}
		int[] v = new int[b.length >> 2];
		for (int i = 0; i < v.length; i++) {
			// Big-endian: bytes 00 00 01 2C give 300.
			v[i] = readValue(b, i << 2) << 16 | readValue(b, (i << 2) + 2);
		}
		return v;
	}

	public static void writeInts(int s, int[] v) {
		byte[] b = new byte[v.length << 2];
		for (int i = 0; i < b.length; i++) {
			// Byte i takes bits 24, 16, 8 and then 0 of value i / 4, so 300 gives 0, 0, 1, 44.
			b[i] = (byte) (v[i >> 2] >> (24 - ((i & 3) << 3)));
		}
		writeRecord(s, b);
	}

	public static void writeRecord(int s, byte[] b) {
		// Only stages the bytes; nothing reaches the store until saveRecord.
		if (pending != null && s >= 0 && s < pending.length) {
			pending[s] = b;
		}
	}

	/** Commits the pending bytes: setRecord over the existing record, else addRecord. */
	public static void saveRecord(int s) {
		RecordStore rs = store(s);
		// Without staged bytes or an open store nothing happens and status is left as it was;
		// staged bytes stay staged after a save.
		byte[] b = pending != null && rs != null ? pending[s] : null;
		if (b == null) {
			return;
		}
		try {
			int id = recordId(rs);
			if (id > 0) {
				rs.setRecord(id, b, 0, b.length);
			} else {
				rs.addRecord(b, 0, b.length);
			}
			status = 0;
		} catch (Exception e) {
			status = 2;
		}
	}

	/** Stores an empty record. */
	public static void createRecord(int s) {
		writeRecord(s, new byte[0]);
		saveRecord(s);
	}

	public static void deleteRecord(int s) {
		RecordStore rs = store(s);
		try {
			int id;
			// A successful delete leaves status unchanged.
			if (rs != null && (id = recordId(rs)) > 0) {
				rs.deleteRecord(id);
			}
		} catch (Exception e) {
			status = 2;
		}
	}

	/** 0 = ok, 1 = the last read found nothing stored, 2 = the last write failed. */
	public static int lastStatus() {
		return status;
	}

	/** Drops the scores record, so the next read finds nothing stored. */
	public static void resetData() {
		deleteRecord(1);
		// Clearing the staged bytes keeps a later saveRecord(1) from writing the old bytes back.
		writeRecord(1, null);
	}

	public static void shutdown() {
		for (int s = 0; stores != null && s < stores.length; s++) {
			try {
				if (stores[s] != null) {
					stores[s].closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
		// With pending gone writeRecord ignores writes until openStores runs again, and clearPack
		// makes every entry load again on next use.
		stores = null;
		pending = null;
		clearPack();
		lines = new Vector();
	}

	// ---- streams

	public static DataInputStream openInput(byte[] b) {
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	public static void readFully(DataInputStream in, byte[] b) throws IOException {
		in.readFully(b);
	}

	/**
	 * A null stream does nothing, and close errors are ignored.
	 */
	public static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public static void closeQuietly(OutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}
}
