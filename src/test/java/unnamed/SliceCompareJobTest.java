/*
 * Merges one combined delta into history, latest ORC and latest Parquet output, then runs the
 * compare job on each and checks the counter JSON it writes. The compare slices on column 1 with
 * bounds 0, 2, 4 and 9. Outputs holding the same rows in different formats must give the same
 * JSON, and a text file must match a Parquet file with boolean and int96 columns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SliceCompareJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each compare call bumps runs, so every run writes to its own JSON file.
	 */
	int runs = 0;
	String delta;

	String merge(String opts) throws Exception {
		return RunTest.merge(tmp, opts + " -d " + delta + " -s");
	}

	String compare(String opts) throws Exception {
		String json = tmp.getRoot() + "/compare" + (++runs) + ".json";
		// The bounds 0, 2, 4 and 9 give three slices: [0,2), [2,4) and [4,9).
		Run.main(new String[] {"Comp", RunTest.options("-b 1:I,2:S -g 1:I,0,2,4,9 -m " + json + " " + opts)});
		return new String(Files.readAllBytes(Paths.get(json)), StandardCharsets.UTF_8);
	}

	@Test
	public void compareTextOrcAndParquet() throws Exception {
		// Both deltas in one file: alice stays, bob becomes bobby, carol is deleted, dave is added.
		delta = RunTest.file(tmp, "delta.txt", RunTest.DELTA_1 + RunTest.DELTA_2);
		String history = merge("-h -c none");
		String current = compare("-i " + history + " -c none -h");
		// At present ids 1, 2 and 4 are open, one in each slice.
		assertTrue(current, current.endsWith("\"Count_0\":1,\"Count_1\":1,\"Count_2\":1}"));
		String asOf = compare("-i " + history + " -c none -h -l 2026-01-15T00:00:00");
		// On 2026-01-15, ids 1, 2 and 3 are open, so the middle slice holds two rows and the last
		// holds none.
		assertTrue(asOf, asOf.endsWith("\"Checksum_2\":0,\"Count_0\":1,\"Count_1\":2,\"Count_2\":0}"));

		String struct = "struct<id:int,name:string,amt:bigint,kh:string,vh:string>";
		String orc = merge("-p -c orc.zlib -t " + struct);
		// Latest ORC output holds the same open rows as the history text, so it must give
		// identical counts and checksums.
		assertEquals(current, compare("-i " + orc + " -c orc.zlib -p -t " + struct));
		String parquet = merge("-p -c parquet.gzip -t " + ParquetTest.SCHEMA);
		assertEquals(current, compare("-i " + parquet + " -c parquet.gzip -p"));
		// With -q every checksum is 0 while the counts stay the same.
		assertEquals("{\"type\":\"summary\",\"Checksum_0\":0,\"Checksum_1\":0,\"Checksum_2\":0,"
				+ "\"Count_0\":1,\"Count_1\":1,\"Count_2\":1}", compare("-i " + parquet + " -c parquet.gzip -p -q"));

		// Boolean and int96 columns read as the text that the same rows give.
		String text = RunTest.file(tmp, "typed.txt", "1|true|2026-01-02 03:04:05|K1|H1\n2|false|2026-01-02 00:00:00|K2|H2\n");
		// The text file holds the same rows as the Parquet file, so the two JSON results must
		// match.
		assertEquals(compare("-i " + text + " -c none -p -b 1:I,2:S,3:T"),
				compare("-i " + ParquetTest.booleanAndInt96(tmp) + " -c parquet.none -p -b 1:I,2:S,3:T"));
	}
}
