/*
 * Runs the merge entry point end to end on text in its latest (-p), history (-h), flat (-F) and -f
 * modes. Checks that option errors stop a run, and tests the static helpers splitRecord,
 * formatValue, compareValues and parseTimestamp. Also provides the helpers that the other tests
 * reuse: options() encodes the option text, file() writes an input, merge() runs into a fresh
 * folder, and lines() and columns() read output back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Three inserts with sequences 1 to 3. DELTA_2 then updates id 2, deletes id 3 and inserts id
	 * 4 a month later.
	 */
	static final String DELTA_1 = "I|1|alice|10|2026-01-01 00:00:00.000000|1\n"
			+ "I|2|bob|20|2026-01-01 00:00:00.000000|2\n"
			+ "I|3|carol|30|2026-01-01 00:00:00.000000|3\n";
	static final String DELTA_2 = "U|2|bobby|21|2026-02-01 00:00:00.000000|4\n"
			+ "D|3|carol|30|2026-02-01 00:00:00.000000|5\n"
			+ "I|4|dave|40|2026-02-01 00:00:00.000000|6\n";

	/** The option text as the entry points read it: gzipped, then base64. */
	static String options(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The gzip stream must close before the bytes are taken, so that its trailer is included.
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	static String file(TemporaryFolder tmp, String name, String content) throws IOException {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/** The sorted lines of every part file in a text output folder, decompressed by suffix. */
	static List<String> lines(String dir) throws IOException {
		List<String> result = new ArrayList<String>();
		CompressionCodecFactory codecs = new CompressionCodecFactory(new Configuration());
		// Only files whose names start with "part-" are read.
		for (File part : new File(dir).listFiles((d, n) -> n.startsWith("part-"))) {
			CompressionCodec codec = codecs.getCodec(new Path(part.getPath()));
			InputStream in = Files.newInputStream(part.toPath());
			// A null codec means the suffix names no known compression, so the file is read as it
			// is.
			if (codec != null) in = codec.createInputStream(in);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				for (String line; (line = reader.readLine()) != null;) result.add(line);
			}
		}
		Collections.sort(result);
		return result;
	}

	/** The given fields of each row, so that the hashes between values and dates drop out. */
	static List<String> columns(List<String> rows, int... indexes) {
		List<String> result = new ArrayList<String>();
		for (String row : rows) {
			// splitRecord keeps escaped delimiters inside their field, so the indexes line up with
			// the real columns.
			String[] f = Run.splitRecord(row);
			StringBuilder sb = new StringBuilder();
			for (int i : indexes) sb.append(sb.length() > 0 ? "|" : "").append(f[i]);
			result.add(sb.toString());
		}
		return result;
	}

	/** Runs the merge into a new folder, keyed on the first column, and returns the folder. */
	static String merge(TemporaryFolder tmp, String opts) throws Exception {
		String out = tmp.newFolder().getPath() + "/out";
		// The first argument names the job to run; these tests pass "test" for the merge, "Run2"
		// for restructure and "Comp" for compare.
		Run.main(new String[] {"test", options(opts + " -o " + out + " -k 1:I")});
		return out;
	}

	String merge(String opts) throws Exception {
		return merge(tmp, opts);
	}

	@Test
	public void mergeToTextInEachMode() throws Exception {
		String d1 = file(tmp, "d1.txt", DELTA_1);
		String d2 = file(tmp, "d2.txt", DELTA_2);
		String counters = tmp.getRoot() + "/counters.json";

		// The inner merge builds a base from d1, and the outer merge applies d2 over it while -m
		// writes the counters as JSON.
		String latest = merge("-p -i " + merge("-p -d " + d1 + " -s") + " -d " + d2 + " -s -m " + counters);
		assertEquals(List.of("1|alice|10", "2|bobby|21", "4|dave|40"), columns(lines(latest), 0, 1, 2));
		String json = new String(Files.readAllBytes(new File(counters).toPath()), StandardCharsets.UTF_8);
		// DeltaRecs is 3 for the three rows of d2, and OutputRecs is 3 for ids 1, 2 and 4.
		assertTrue(json, json.startsWith("{\"type\":\"summary\",") && json.contains("\"DeltaRecs\":3")
				&& json.contains("\"OutputRecs\":3"));

		String history = merge("-h -c gzip -d " + d1 + " -s");
		assertTrue(new File(history, "part-r-00000.gz").exists());
		List<String> versions = lines(merge("-h -c none -i " + history + " -d " + d2 + " -s"));
		// Columns 0, 1, 5, 6 and 7 are id, name, code, start and end; the amount and the two
		// hashes are skipped.
		assertEquals(List.of(
				"1|alice|V|2026-01-01 00:00:00.000000|2999-12-31 00:00:00.000000",
				"2|bobby|V|2026-02-01 00:00:00.000000|2999-12-31 00:00:00.000000",
				"2|bob|X|2026-01-01 00:00:00.000000|2026-02-01 00:00:00.000000",
				"3|carol|X|2026-01-01 00:00:00.000000|2026-02-01 00:00:00.000000",
				"4|dave|V|2026-02-01 00:00:00.000000|2999-12-31 00:00:00.000000"),
				columns(versions, 0, 1, 5, 6, 7));

		// Flat mode writes the same eight-field rows as history; the five rows include bob's
		// closed version from the history run.
		String flat = merge("-F -c bzip2 -i " + history + " -d " + d2 + " -s");
		assertTrue(new File(flat, "part-r-00000.bz2").exists());
		List<String> flatRows = lines(flat);
		assertEquals(5, flatRows.size());
		for (String row : flatRows) assertEquals(row, 8, Run.splitRecord(row).length);
		assertTrue(flatRows.contains(versions.get(2)));

		// -f with no base keeps only the d2 rows that are not deletes.
		assertEquals(List.of("2|bobby|21", "4|dave|40"), columns(lines(merge("-f -d " + d2 + " -s")), 0, 1, 2));
	}

	@Test
	public void optionErrorsStopTheRun() throws Exception {
		// Each case gives the job name, the option text and a piece of the expected message.
		String[][] cases = {
				{"test", "-d delta.txt", "No output file specified"},
				{"test", "-o out", "No delta file specified"},
				{"test", "-d delta.txt -o out -z", "Unknown arg: -z"},
				{"test", "-d delta.txt -o out -n two", "Invalid number two"},
				{"Run2", "-i in.txt -o out -c none", "No column indexes specified"}};
		for (String[] c : cases) {
			try {
				Run.main(new String[] {c[0], options(c[1])});
				fail(c[1]);
			} catch (Exception e) {
				// Every option error arrives as one exception whose message starts with this
				// header.
				assertTrue(e.getMessage(), e.getMessage().startsWith("Errors encountered:\n"));
				assertTrue(e.getMessage(), e.getMessage().contains(c[2]));
			}
		}
	}

	@Test
	public void splitRecordKeepsEscapedDelimiters() {
		// A backslash before '|' stops the split and stays in the field, while a doubled backslash
		// escapes itself, so the '|' after it still splits.
		assertArrayEquals(new String[] {"a\\|b", "c"}, Run.splitRecord("a\\|b|c"));
		assertArrayEquals(new String[] {"a\\\\", "b"}, Run.splitRecord("a\\\\|b"));
		assertArrayEquals(new String[] {"", "a", ""}, Run.splitRecord("|a|"));
		// Empty input gives one empty field, not zero fields.
		assertArrayEquals(new String[] {""}, Run.splitRecord(""));
	}

	@Test
	public void formatValueAndCompareValuesFollowTheType() {
		assertEquals("2026-01-02 00:00:00.000000", Run.formatValue("2026-01-02", "D"));
		assertEquals("2026-01-02 03:04:05.000000", Run.formatValue("2026-01-02 03:04:05", "T"));
		assertEquals("2026-01-02 03:04:05.100000", Run.formatValue("2026-01-02 03:04:05.1", "T"));
		// More than six fractional digits are cut to six, not rounded: 1234567 becomes 123456.
		assertEquals("2026-01-02 03:04:05.123456", Run.formatValue("2026-01-02 03:04:05.1234567", "T"));
		// A blank value of type T formats as the epoch start.
		assertEquals("1970-01-01 00:00:00.000000", Run.formatValue(" ", "T"));
		assertEquals("5.00", Run.formatValue("5", "F10.2"));
		assertEquals("0.50", Run.formatValue(".5", "F10.2"));
		// A value with more decimals than the scale is left as it is, not rounded.
		assertEquals("1.234", Run.formatValue("1.234", "F10.2"));
		assertEquals("12", Run.formatValue("12.0", "I"));
		// An empty value gives "0" for type I, but gives a single space for type S.
		assertEquals("0", Run.formatValue("", "I"));
		assertEquals(" ", Run.formatValue("", "S"));

		assertTrue(Run.compareValues("9", "10", "I") < 0);
		assertTrue(Run.compareValues("3000000000", "0", "I") > 0);
		// Under type D, a date equals the same date given with a midnight time.
		assertEquals(0, Run.compareValues("2026-01-02", "2026-01-02 00:00:00", "D"));
		assertTrue(Run.compareValues("9", "10", "S") > 0);
	}

	@Test
	public void parseTimestampReadsEachLengthAsUtc() {
		long day = 1767312000000L; // 2026-01-02 00:00:00 UTC
		// 03:04:05 is 11045 seconds, and .123456 adds 123 milliseconds, since a Date holds
		// milliseconds only.
		assertEquals(day + 11045123, Run.parseTimestamp("2026-01-02 03:04:05.123456").getTime());
		assertEquals(day + 11045500, Run.parseTimestamp("2026-01-02 03:04:05.5").getTime());
		assertEquals(day + 11045000, Run.parseTimestamp("2026-01-02 03:04:05").getTime());
		assertEquals(day, Run.parseTimestamp("2026-01-02").getTime());
		assertNull(Run.parseTimestamp(""));
		try {
			// A trailing dot with no fraction digits is rejected.
			Run.parseTimestamp("2026-01-02 03:04:05.");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("Unknown date format"));
		}
	}
}
