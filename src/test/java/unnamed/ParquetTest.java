/*
 * Runs the merge and restructure entry points end to end with Parquet output, and reads the part
 * files back with the example Group reader. A snappy merge builds a base, and an LZO merge applies
 * a second delta over it. A boolean column is merged on its own. Restructure is tested both on
 * program output and on a file written here with boolean and int96 columns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.NanoTime;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParquetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This is the schema in option form, with ';' ending each field and ':' between the words of a
	 * field, unlike the standard text form that booleanAndInt96 parses.
	 */
	static final String SCHEMA = "message:m{required:int32:id;required:binary:name;optional:int64:amt;required:binary:kh;required:binary:vh;}";

	/** The first fields of each row in the part file that the codec names, sorted. */
	static List<String> rows(String dir, CompressionCodecName codec, int columns) throws IOException {
		// The part name carries the codec's extension, for example ".snappy" for SNAPPY or nothing
		// for UNCOMPRESSED, ahead of ".parquet".
		Path part = new Path(dir, "part-r-00000" + codec.getExtension() + ".parquet");
		List<String> result = new ArrayList<String>();
		try (ParquetReader<Group> reader = ParquetReader.builder(new GroupReadSupport(), part).build()) {
			for (Group group; (group = reader.read()) != null;) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < columns; i++) {
					// A field with no value has a repetition count of 0 and shows as empty text;
					// this is how an absent optional column appears as an empty trailing field.
					sb.append(i > 0 ? "|" : "").append(group.getFieldRepetitionCount(i) > 0 ? group.getValueToString(i, 0) : "");
				}
				result.add(sb.toString());
			}
		}
		Collections.sort(result);
		return result;
	}

	String merge(String opts) throws Exception {
		return RunTest.merge(tmp, opts + " -s -t " + SCHEMA);
	}

	String first() throws Exception {
		return merge("-c parquet.snappy -d " + RunTest.file(tmp, "d1.txt", RunTest.DELTA_1));
	}

	@Test
	public void mergeToParquetOverAParquetBase() throws Exception {
		String first = first();
		assertEquals(List.of("1|alice|10", "2|bob|20", "3|carol|30"), rows(first, CompressionCodecName.SNAPPY, 3));
		// A date in a plain int64 column is stored as its epoch milliseconds.
		String second = merge("-c parquet.lzo -i " + first + " -d " + RunTest.file(tmp, "d2.txt",
				RunTest.DELTA_2 + "I|5|erin|2026-01-02|2026-02-01 00:00:00.000000|7\n"));
		// After the second delta, bob has become bobby, carol is deleted, dave is inserted and
		// erin is added.
		assertEquals(List.of("1|alice|10", "2|bobby|21", "4|dave|40", "5|erin|1767312000000"),
				rows(second, CompressionCodecName.LZO, 3));

		String flags = RunTest.merge(tmp, "-s -c parquet.none -d " + RunTest.file(tmp, "d3.txt", "I|1|true|2026-01-01 00:00:00|1\n")
				+ " -t message:m{required:int32:id;required:boolean:flag;required:binary:kh;required:binary:vh;}");
		// The option parquet.none is expected to produce an UNCOMPRESSED part file.
		assertEquals(List.of("1|true"), rows(flags, CompressionCodecName.UNCOMPRESSED, 2));
	}

	/** A Parquet file with boolean and int96 columns, made outside the program. */
	static String booleanAndInt96(TemporaryFolder tmp) throws IOException {
		// The schema here is in standard Parquet text form, and the file is written with the
		// example Group writer rather than by the program under test.
		MessageType schema = MessageTypeParser.parseMessageType(
				"message m { required int32 id; required boolean flag; required int96 ts; required binary kh; required binary vh; }");
		String dir = tmp.newFolder().getPath();
		try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(new Path(dir, "data.parquet")).withType(schema).build()) {
			SimpleGroupFactory groups = new SimpleGroupFactory(schema);
			// Julian day 2461043 is 2026-01-02; 11045 s into it is 03:04:05.
			writer.write(groups.newGroup().append("id", 1).append("flag", true)
					.append("ts", new NanoTime(2461043, 11045000000000L)).append("kh", "K1").append("vh", "H1"));
			writer.write(groups.newGroup().append("id", 2).append("flag", false)
					.append("ts", new NanoTime(2461043, 0L)).append("kh", "K2").append("vh", "H2"));
		}
		return dir;
	}

	@Test
	public void restructureParquet() throws Exception {
		String out = tmp.getRoot() + "/restructured";
		Run.main(new String[] {"Run2", RunTest.options("-i " + first() + " -o " + out
				+ " -c parquet.none -b 1,0,-1 -t message:m{required:binary:name;required:int32:id;optional:binary:note;}")});
		// Index -1 fills the optional note column with nothing, so each row ends in an empty
		// field.
		assertEquals(List.of("alice|1|", "bob|2|", "carol|3|"), rows(out, CompressionCodecName.UNCOMPRESSED, 3));

		String typed = tmp.getRoot() + "/typed";
		// -b 1,2,0 takes flag, ts and id. The int96 ts is written into a binary column as text
		// with milliseconds, at the times the existing comment states.
		Run.main(new String[] {"Run2", RunTest.options("-i " + booleanAndInt96(tmp) + " -o " + typed
				+ " -c parquet.none -b 1,2,0 -t message:m{required:boolean:flag;required:binary:ts;required:int32:id;}")});
		assertEquals(List.of("false|2026-01-02 00:00:00.000|2", "true|2026-01-02 03:04:05.000|1"),
				rows(typed, CompressionCodecName.UNCOMPRESSED, 3));
	}
}
