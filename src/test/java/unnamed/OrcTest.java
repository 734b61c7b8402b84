/*
 * Runs the merge and restructure entry points end to end with ORC output, then reads each part
 * file back with the Hive ORC reader to check its compression and leading columns. The first merge
 * writes snappy ORC from two inserts. A second merge takes that output as its base, applies an
 * update and an insert, and writes it uncompressed. The restructure tests reorder and retype
 * columns with -b and -t.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.hive.ql.io.orc.Reader;
import org.apache.hadoop.hive.ql.io.orc.RecordReader;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.orc.CompressionKind;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OrcTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The last two fields, kh and vh, take the key and value hashes, so rows() compares only the
	 * leading data columns.
	 */
	static final String STRUCT = "struct<id:int,name:string,amt:bigint,day:timestamp,kh:string,vh:string>";

	/** The first columns of each row of the written ORC file, sorted, after checking its compression. */
	static List<String> rows(String dir, CompressionKind compression, int columns) throws IOException {
		Reader reader = OrcFile.createReader(new Path(dir, "part-r-00000"), OrcFile.readerOptions(new Configuration()));
		assertEquals(compression, reader.getCompressionKind());
		StructObjectInspector inspector = (StructObjectInspector) reader.getObjectInspector();
		List<String> result = new ArrayList<String>();
		RecordReader records = reader.rows();
		// Passing the previous row to next lets the reader reuse that object; on the first call,
		// null lets it create one.
		for (Object row = null; records.hasNext();) {
			row = records.next(row);
			// Each row becomes the list text of its first columns, such as "[1, alice, 10]".
			result.add(inspector.getStructFieldsDataAsList(row).subList(0, columns).toString());
		}
		// Sorting removes any dependence on the order in which rows were written.
		Collections.sort(result);
		return result;
	}

	String merge(String opts) throws Exception {
		return RunTest.merge(tmp, opts + " -s -t " + STRUCT);
	}

	String first() throws Exception {
		return merge("-c orc.snappy -d " + RunTest.file(tmp, "d1.txt",
				"I|1|alice|10|2026-01-05|2026-01-01 00:00:00.000000|1\n"
				+ "I|2|bob|20|2026-01-06|2026-01-01 00:00:00.000000|2\n"));
	}

	@Test
	public void mergeToOrcOverAnOrcBase() throws Exception {
		String first = first();
		assertEquals(List.of("[1, alice, 10]", "[2, bob, 20]"), rows(first, CompressionKind.SNAPPY, 3));
		String second = merge("-c orc.none -i " + first + " -d " + RunTest.file(tmp, "d2.txt",
				"U|2|bobby|21|2026-01-06|2026-02-01 00:00:00.000000|3\n"
				+ "I|3|carol|30|2026-01-07|2026-02-01 00:00:00.000000|4\n"));
		assertEquals(List.of("[1, alice, 10]", "[2, bobby, 21]", "[3, carol, 30]"), rows(second, CompressionKind.NONE, 3));
	}

	@Test
	public void restructureOrcStoresAMalformedTimestampAsNull() throws Exception {
		String out = tmp.getRoot() + "/restructured";
		// -b 1,3,2,0 takes the input columns name, day, amt and id in that order. amt is retyped
		// as a timestamp, and the assertion expects its integer values to come out as null.
		Run.main(new String[] {"Run2", RunTest.options("-i " + first() + " -o " + out
				+ " -c orc.snappy -b 1,3,2,0 -t struct<name:string,day:timestamp,amt:timestamp,id:int>")});
		assertEquals(List.of("[alice, 2026-01-05 00:00:00, null, 1]", "[bob, 2026-01-06 00:00:00, null, 2]"),
				rows(out, CompressionKind.SNAPPY, 4));
	}

	@Test
	public void mergeAndRestructureABooleanColumn() throws Exception {
		// A boolean column has to survive both a merge and a restructure; -b 1,0 then puts flag
		// ahead of id.
		String merged = RunTest.merge(tmp, "-s -c orc.none -d " + RunTest.file(tmp, "flags.txt", "I|1|true|2026-01-01 00:00:00|1\n")
				+ " -t struct<id:int,flag:boolean,kh:string,vh:string>");
		String out = tmp.getRoot() + "/restructured";
		Run.main(new String[] {"Run2", RunTest.options("-i " + merged + " -o " + out + " -c orc.none -b 1,0 -t struct<flag:boolean,id:int>")});
		assertEquals(List.of("[true, 1]"), rows(out, CompressionKind.NONE, 2));
	}
}
