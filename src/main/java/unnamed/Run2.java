/*
 * Driver that restructures one input path into text, ORC or Parquet output. It decodes the real
 * argument list from args[1] with Run.decodeGzip and parses the flags. All argument errors are
 * gathered and reported in one exception. Column indexes, the mode character and the optional
 * table structure go into the Configuration that the tasks read. The -c value then picks one of
 * three pipelines, each wiring its own reducer, output format and input mapper. The driver blocks
 * until the job ends and throws if it failed.
 */
package unnamed;

import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.OrcNewInputFormat;
import org.apache.hadoop.hive.ql.io.orc.OrcNewOutputFormat;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.compress.BZip2Codec;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.io.compress.SnappyCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.parquet.hadoop.example.ExampleInputFormat;
import org.apache.parquet.hadoop.example.ExampleOutputFormat;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.schema.MessageTypeParser;

/**
 * Restructures input data into text, ORC or Parquet output.
 */
public class Run2 {

	public Run2() {
	}

	public static final String COL_INX_KEY = "col_inx";

	public static void main(String[] args) throws Exception {

		String inputPath = null;
		String outputPath = null;
		char mode = 'H';
		int numberOfReduceTasks = 1;
		String colIndexes = null;
		String tableStructure = null;
		String errors = "";
		String compression = "none";

		// Only args[1] is read; args[0] is ignored. A flag that takes a value consumes the next
		// element through ++i, so a trailing flag with no value throws
		// ArrayIndexOutOfBoundsException.
		String[] cmdLineArgs = Run.decodeGzip(args[1]);

		for (int i = 0; i < cmdLineArgs.length; i++) {
			if (cmdLineArgs[i].equals("-i")) { // input
				inputPath = cmdLineArgs[++i];
			} else if (cmdLineArgs[i].equals("-o")) { // output
				outputPath = cmdLineArgs[++i];
			} else if (cmdLineArgs[i].equals("-b")) { // column indexes
				colIndexes = cmdLineArgs[++i];
			} else if (cmdLineArgs[i].equals("-c")) { // compression algorithm
				compression = cmdLineArgs[++i];
			} else if (cmdLineArgs[i].equals("-p")) {
				mode = 'P';
			} else if (cmdLineArgs[i].equals("-h")) {
				mode = 'H';
			} else if (cmdLineArgs[i].equals("-F")) {
				mode = 'F';
			} else if (cmdLineArgs[i].equals("-f")) {
				mode = 'P';
			} else if (cmdLineArgs[i].equals("-n")) { // specify the number of
														// reduce tasks
				try {
					// On a bad number, i has already moved onto the value, so the error message
					// quotes the text that failed.
					numberOfReduceTasks = Integer.parseInt(cmdLineArgs[++i]);
				} catch (Exception ex) {
					errors += "Invalid number " + cmdLineArgs[i] + "\n";
				}
			}else if (cmdLineArgs[i].equals("-t")) {
				tableStructure = cmdLineArgs[++i];
			} else if (cmdLineArgs[i].equals("-m")) {
				i++; // ignore json output file name
			} else {
				errors += "Unknown arg: " + cmdLineArgs[i] + "\n";
			}
		}

		if (outputPath == null) {
			errors += "No output file specified\n";
		}
		if (colIndexes == null) {
			errors += "No column indexes specified\n";
		}

		// Output path and column indexes are mandatory. Every problem found above is reported
		// together.
		if (errors.length() > 0) {
			System.out.println("Errors encountered:\n" + errors);
			throw new Exception("Errors encountered:\n" + errors);
		}

		System.out.println(new Date() + ": Start");
		Configuration hconf = new Configuration();
		// ColumnProjectingReducer reads this key back and parses each comma-separated entry.
		hconf.set(COL_INX_KEY, colIndexes);
		hconf.set(Run.CONF_MODE, String.valueOf(mode));

		if (tableStructure != null) {
			hconf.set(Run.CONF_TAB_STRUCT, tableStructure);
		}

		Job job = Job.getInstance(hconf, "CDCStructJob");

		job.setJarByClass(Run2.class);

		// Text output. gzip and bzip2 choose their codec; "none" and "csv.none" leave the output
		// uncompressed.
		if (compression.equals("none") || compression.equals("gzip") || compression.equals("bzip2") || compression.equals("csv.none")
				|| compression.equals("csv.gzip") || compression.equals("csv.bzip2")) {
			FileOutputFormat.setCompressOutput(job, !compression.endsWith("none"));
			if (compression.equals("gzip") || compression.equals("csv.gzip")) {
				FileOutputFormat.setOutputCompressorClass(job, GzipCodec.class);
			} else if (compression.equals("bzip2") || compression.equals("csv.bzip2")) {
				FileOutputFormat.setOutputCompressorClass(job, BZip2Codec.class);
			}

			// Only the text pipeline honours -n; the ORC and Parquet branches force one reducer,
			// and so one output file.
			job.setReducerClass(TextOutputReducer.class);
			job.setNumReduceTasks(numberOfReduceTasks);
			job.setOutputKeyClass(Text.class);
			job.setOutputValueClass(Text.class);
			FileOutputFormat.setOutputPath(job, new Path(outputPath));

			// Without -i no input is registered, and the job is still submitted.
			if (inputPath != null) {
				MultipleInputs.addInputPath(job, new Path(inputPath), TextInputFormat.class, TextPassThroughMapper.class);
			}
		} else if (compression.startsWith("orc.")) {
			// For "orc.snappy", ocompress is "snappy".
			int f = compression.indexOf(".");
			String ocompress = compression.substring(f + 1);

			job.setReducerClass(OrcWriteReducer.class);
			job.setNumReduceTasks(1);
			job.setMapOutputKeyClass(Text.class);
			job.setMapOutputValueClass(Text.class);
			job.setOutputKeyClass(NullWritable.class);
			job.setOutputValueClass(Writable.class);
			job.setOutputFormatClass(OrcNewOutputFormat.class);
			if (ocompress.equals("snappy")) {
				OrcNewOutputFormat.setCompressOutput(job, true);
				OrcNewOutputFormat.setOutputCompressorClass(job, SnappyCodec.class);
				job.getConfiguration().set("orc.compress", "SNAPPY");
			} else if (ocompress.equals("none")) {
				job.getConfiguration().set("orc.compress", "NONE");
			} else if (ocompress.equals("zlib")) {
				// zlib only turns compression on and sets no codec or orc.compress value.
				OrcNewOutputFormat.setCompressOutput(job, true);
			}

			OrcNewOutputFormat.setOutputPath(job, new Path(outputPath));
			if (inputPath != null) {
				MultipleInputs.addInputPath(job, new Path(inputPath), OrcNewInputFormat.class, OrcRowMapper.class);
			}
			
		} else if (compression.startsWith("parquet.")) {
			int f1 = compression.indexOf(".");

			job.setReducerClass(ParquetWriteReducer.class);
			job.setNumReduceTasks(1);
			job.setMapOutputKeyClass(Text.class);
			job.setMapOutputValueClass(Text.class);
			job.setOutputKeyClass(NullWritable.class);
			job.setOutputValueClass(Writable.class);
			job.setOutputFormatClass(ExampleOutputFormat.class);
			ExampleOutputFormat.setSchema(job, MessageTypeParser.parseMessageType(
					tableStructure.replace(':', ' ')));
			ExampleOutputFormat.setOutputPath(job, new Path(outputPath));
			// The part after the dot names the codec; "none" keeps Parquet's default, uncompressed.
			if (!compression.endsWith(".none")) {
				// "parquet.snappy" passes "snappy" to fromConf, which maps the name to the codec
				// enum.
				ExampleOutputFormat.setCompression(job, CompressionCodecName.fromConf(compression.substring(f1 + 1)));
			}

			if (inputPath != null) {
				MultipleInputs.addInputPath(job, new Path(inputPath), ExampleInputFormat.class, ParquetRowMapper.class);
			}
		}

		// The true argument prints job progress while the driver waits.
		boolean result = job.waitForCompletion(true);
		System.out.println(new Date() + ": Job complete " + result);
		if (!result) throw new Exception(new Date() + "Job Failed");
	}
}
