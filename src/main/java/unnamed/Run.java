/*
 * Sets up and runs a MapReduce job that reads a pipe-delimited delta text input, plus an optional
 * existing dataset, and writes text, ORC or Parquet output depending on the -c format name. main
 * forwards the raw arguments to Run2 or SliceCompareJob when args[0] names them. Otherwise it
 * takes its real flags from a gzipped, Base64-encoded string in args[1]. Settings reach the job
 * through Configuration keys, and the job's partitioner, grouping comparator and sort comparator
 * are set for every format. After the job finishes, the counters in COUNTER_GROUP can be written
 * as one JSON object. The static helpers split and join records, pick fields by offsets from the
 * end, and normalize, format and compare values by a one-letter type code.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.OrcNewInputFormat;
import org.apache.hadoop.hive.ql.io.orc.OrcNewOutputFormat;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.compress.BZip2Codec;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.io.compress.SnappyCodec;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.parquet.hadoop.example.ExampleInputFormat;
import org.apache.parquet.hadoop.example.ExampleOutputFormat;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.schema.MessageTypeParser;

public class Run {


  public static final boolean debug = false;
  public static final char CODE_V = 'V';
  public static final char CODE_X = 'X';
  public static final char CODE_LOWER_X = 'x';
  public static final char CODE_A = 'A';
  public static final char CODE_I = 'I';
  public static final char CODE_LOWER_I = 'i';
  public static final char CODE_D = 'D';
  public static final char CODE_LOWER_D = 'd';
  public static final char CODE_U = 'U';
  /**
   * Separator that join puts between fields; splitRecord splits on FIELD_DELIMITER instead.
   */
  public static final char DELIM_PIPE = '|';
  public static final String ZERO_TEXT = "0";
  /**
   * Configuration keys main uses to hand its settings to the tasks; mode is stored as one
   * character and src_date as Y or N.
   */
  public static final String CONF_PKEY = "pkey";
  public static final String CONF_MODE = "mode";
  public static final String CONF_SRC_DATE = "src_date";
  public static final String CONF_RUN_DATE = "run_date";
  public static final String CONF_OPEN_DATE = "open_date";
  public static final String CONF_CUTOFF_DATE = "cutoff_date";
  public static final String CONF_TAB_STRUCT = "tab_struct";
  /**
   * These match the mode characters main sets: -p gives P, -h gives H, -F gives F, and -f gives G.
   */
  public static final char CODE_P = 'P';
  public static final char CODE_H = 'H';
  public static final char CODE_F = 'F';
  public static final char CODE_G = 'G';
  /**
   * Negative offsets count back from the end of a field array when passed to getField or slice, so
   * -1 is the last field.
   */
  public static final int FIELD_OFFSET_LAST_TWO = -2;
  public static final int FIELD_OFFSET_LAST = -1;
  public static final int FIELD_OFFSET_LAST_FIVE = -5;
  public static final int FIELD_OFFSET_LAST_FOUR = -4;
  public static final int FIELD_OFFSET_LAST_THREE = -3;
  public static final int DEFAULT_OFFSET_LAST_TWO = -2;
  public static final int DEFAULT_OFFSET_LAST = -1;
  public static final int INDEX_FIRST = 0;
  public static final int OFFSET_MINUS_TWO = -2;
  public static final int OFFSET_MINUS_ONE = -1;
  public static final int OFFSET_ZERO = 0;
  public static final int INDEX_ONE = 1;
  public static final int INDEX_TWO = 2;
  public static final int INDEX_THREE = 3;
  public static final int INDEX_FOUR = 4;
  public static final int INDEX_FIVE = 5;
  public static final int FIELD_INDEX_FIRST = 0;
  public static final int FIELD_INDEX_SECOND = 1;
  public static final int FIELD_INDEX_THIRD = 2;
  public static final char ALT_CODE_V = 'V';
  /**
   * Type codes compared against the first character of a column type string in formatValue and
   * compareValues.
   */
  public static final char TYPE_F = 'F';
  public static final char TYPE_D = 'D';
  public static final char TYPE_T = 'T';
  public static final char TYPE_I = 'I';
  // Counters
  public static final String COUNTER_GROUP = "Bryteflow-Ingest";
  /**
   * Each ALT name holds the same string as its partner, so both refer to one counter in
   * COUNTER_GROUP. main writes out every counter in that group.
   */
  public static final String DELTA_RECORDS_COUNTER = "DeltaRecs";
  public static final String DELTA_RECORDS_ALT_COUNTER = "DeltaRecs";
  public static final String DELTA_BYTES_COUNTER = "DeltaBytes";
  public static final String INPUT_RECORDS_COUNTER = "InputRecs";
  public static final String INPUT_RECORDS_ALT_COUNTER = "InputRecs";
  public static final String INPUT_BYTES_COUNTER = "InputBytes";
  public static final String OUTPUT_RECORDS_COUNTER = "OutputRecs";
  public static final String OUTPUT_RECORDS_ALT_COUNTER = "OutputRecs";
  public static final String OUTPUT_RECORDS_CUTOFF_COUNTER = "OutputRecsCutoff";
  public static final String OUTPUT_RECORDS_DUP_COUNTER = "OutputRecsDup";
  public static final String OUTPUT_RECORDS_OLD_COUNTER = "OutputRecsOld";
  public static final String OUTPUT_BYTES_COUNTER = "OutputBytes";
  public static final String OUTPUT_OP_COUNTER = "OutputOp";
  public static final String OUTPUT_RECORDS_CHANGED_COUNTER = "OutputRecsAChg";

  public static SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  /**
   * Millisecond time padded with three zeros to six fractional digits, taken once when the class
   * is loaded.
   */
  public static final String RUN_TIMESTAMP = TIMESTAMP_FORMAT.format(new Date()) + "000";

  /**
   * Not final, so the -e flag can replace it before main copies it into the open_date setting.
   */
  public static String OPEN_DATE_DEFAULT = "2999-12-31 00:00:00.000000";

  public static void main(String[] args) throws Exception {

    String inputFilename = null;
    String outputFilename = null;
    String deltaFilename = null;
    String keyString = null;
    // With no -p, -h, -F or -f flag, the mode stays P; if several are given, the last one wins.
    char mode = 'P';
    int srcDateFlag = 0;

    int reducers = 1;
    String cutoffDate = "";

    String counterFile = null;
    String tableStruct = null;

    String errors = "";
    String cf = "none";

    // Prints args[0] only when at least two arguments are passed, the same condition the dispatch
    // checks below use.
    System.out.println(
               new Date() + ": Running " + VersionInfo.tag + "("
                        + (args.length > 1 ? args[0] : "None") + ") build "
                        + VersionInfo.version);

    // These entry points get the raw, undecoded arguments, so the check has to happen before
    // decodeGzip runs.
    if (args.length > 1 && args[0].equals("Run2")) {
      Run2.main(args);
      return;
    }
    if (args.length > 1 && args[0].equals("Comp")) {
      SliceCompareJob.main(args);
      return;
    }
    // From here on, flags come only from the decoded payload. It is split on single spaces, so no
    // flag value can contain a space.
    args = decodeGzip(args[1]);

    // Read parameters
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-i")) {
        inputFilename = args[++i];
      } else if (args[i].equals("-d")) {
        deltaFilename = args[++i];
      } else if (args[i].equals("-o")) {
        outputFilename = args[++i];
      } else if (args[i].equals("-k")) {
        keyString = args[++i];
      } else if (args[i].equals("-c")) {
        cf = args[++i];
      } else if (args[i].equals("-p")) {
        mode = 'P';
      } else if (args[i].equals("-h")) {
        mode = 'H';
      } else if (args[i].equals("-F")) {
        mode = 'F';
      } else if (args[i].equals("-f")) {
        // Lower-case -f selects mode G, while upper-case -F selects F.
        mode = 'G';
      } else if (args[i].equals("-s")) {
        srcDateFlag = 1;
      } else if (args[i].equals("-n")) {
        try {
          // The ++i runs before parsing, so on failure the message quotes the bad value and
          // reducers stays at 1.
          reducers = Integer.parseInt(args[++i]);
        } catch (Exception ex) {
          errors += "Invalid number " + args[i] + "\n";
        }
      } else if (args[i].equals("-e")) {
        OPEN_DATE_DEFAULT = args[++i];
      } else if (args[i].equals("-l")) {
        // Replacing T with a space lets an ISO-style value match the space-separated timestamps
        // used elsewhere.
        cutoffDate = args[++i].replace('T', ' ');
      } else if (args[i].equals("-m")) {
        counterFile = args[++i];
      } else if (args[i].equals("-t")) {
        tableStruct = args[++i];
      } else {
        errors += "Unknown arg: " + args[i] + "\n";
      }
    }

    // Errors are collected instead of thrown at once, so one run reports every bad flag. The -i
    // input is optional, but output and delta are required.
    if (outputFilename == null) {
      errors += "No output file specified\n";
    }
    if (deltaFilename == null) {
      errors += "No delta file specified\n";
    }
    if (errors.length() > 0) {
      System.out.println("Errors encountered:\n" + errors);
      throw new Exception("Errors encountered:\n" + errors);
    }

    System.out.println(new Date() + ": Start");
    // Create a new Job
    Configuration conf = new Configuration();

    conf.set(CONF_PKEY, keyString);
    conf.set(CONF_MODE, String.valueOf(mode));
    conf.set(CONF_SRC_DATE, srcDateFlag != 0 ? "Y" : "N");
    SimpleDateFormat runDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    // Computed again here, apart from RUN_TIMESTAMP, in the same padded six-digit form.
    conf.set(CONF_RUN_DATE, runDateFormat.format(new Date()) + "000");
    conf.set(CONF_OPEN_DATE, OPEN_DATE_DEFAULT);
    conf.set(CONF_CUTOFF_DATE, cutoffDate);
    if (tableStruct != null) {
      conf.set(CONF_TAB_STRUCT, tableStruct);
    }
    // Set before Job.getInstance, which copies the configuration, so the job's copy carries the
    // ORC codec setting.
    if (cf.equals("orc.snappy")) {
      conf.set("orc.compress", "SNAPPY");
    } else if (cf.equals("orc.none")) {
      conf.set("orc.compress", "NONE");
    }
    Job job = Job.getInstance(conf, "CDCJob");
    job.setJarByClass(Run.class);

    // Set partitioner class
    job.setPartitionerClass(KeyHashPartitioner.class);
    // Set grouping comparator class
    job.setGroupingComparatorClass(GroupComparator.class);
    // Set sort comparator class
    job.setSortComparatorClass(SortComparator.class);


    // A bare codec name and its csv. form are handled the same. none and csv.none leave the output
    // uncompressed. A cf that matches no branch gets only the delta input added below.
    if (cf.equals("none") || cf.equals("gzip") || cf.equals("bzip2")
        || cf.equals("csv.none") || cf.equals("csv.gzip") || cf.equals("csv.bzip2")) {
      if (cf.endsWith("gzip")) {
        FileOutputFormat.setCompressOutput(job, true);
        FileOutputFormat.setOutputCompressorClass(job, GzipCodec.class);
      } else if (cf.endsWith("bzip2")) {
        FileOutputFormat.setCompressOutput(job, true);
        FileOutputFormat.setOutputCompressorClass(job, BZip2Codec.class);
      }
      job.setReducerClass(ModeDispatchReducer.class);
      job.setNumReduceTasks(reducers);

      // Set Reduce output key and value classes
      job.setOutputKeyClass(Text.class);
      job.setOutputValueClass(Text.class);

      FileOutputFormat.setOutputPath(job, new Path(outputFilename));
      // Without -i, the job reads only the delta path.
      if (inputFilename != null) {
        // Set InputFormat class and Mapper for first input location
        MultipleInputs.addInputPath(job, new Path(inputFilename), TextInputFormat.class,
            ForwardMapper.class);
      }
    } else if (cf.startsWith("orc.")) {
      // The codec name is everything after the first dot, so orc.snappy gives snappy.
      int sep = cf.indexOf(".");
      String compressionType = cf.substring(sep + 1);
      job.setReducerClass(OrcRunDateReducer.class);
      job.setNumReduceTasks(reducers);

      // Set Map output key and value classes
      job.setMapOutputKeyClass(Text.class);
      job.setMapOutputValueClass(Text.class);
      // Set Reduce output key and value classes
      job.setOutputKeyClass(NullWritable.class);
      job.setOutputValueClass(Writable.class);

      job.setOutputFormatClass(OrcNewOutputFormat.class);
      // The ORC writer takes its codec from orc.compress, set above: NONE for none, SNAPPY for
      // snappy, and ORC's default ZLIB for zlib or any other name.
      if (compressionType.equals("snappy")) {
        OrcNewOutputFormat.setCompressOutput(job, true);
        OrcNewOutputFormat.setOutputCompressorClass(job, SnappyCodec.class);
        conf.set("orc.compress", "SNAPPY");
      } else if (compressionType.equals("zlib")) {
        OrcNewOutputFormat.setCompressOutput(job, true);
      }
      OrcNewOutputFormat.setOutputPath(job, new Path(outputFilename));
      if (inputFilename != null) {
        // Set InputFormat class and Mapper for first input location
        MultipleInputs.addInputPath(job, new Path(inputFilename), OrcNewInputFormat.class,
            OrcRecordMapper.class);
      }
    } else if (cf.startsWith("parquet.")) {
      int sep = cf.indexOf(".");
      String compressionType = cf.substring(sep + 1);
      job.setReducerClass(ParquetReducer.class);
      job.setNumReduceTasks(reducers);

      // Set Map output key and value classes
      job.setMapOutputKeyClass(Text.class);
      job.setMapOutputValueClass(Text.class);
      // Set Reduce output key and value classes
      job.setOutputKeyClass(NullWritable.class);
      job.setOutputValueClass(Writable.class);

      job.setOutputFormatClass(ExampleOutputFormat.class);
      // Needs -t in parquet modes. Colons in the table structure become spaces before the text is
      // parsed as a Parquet message schema.
      ExampleOutputFormat.setSchema(job, MessageTypeParser.parseMessageType(tableStruct.replace(':',' ')));
      ExampleOutputFormat.setOutputPath(job, new Path(outputFilename));
      // A codec name other than these four leaves the output format's default compression in
      // place.
      if (compressionType.equals("none")) {
        ExampleOutputFormat.setCompression(job, CompressionCodecName.UNCOMPRESSED);
      } else if (compressionType.equals("snappy")) {
        ExampleOutputFormat.setCompression(job, CompressionCodecName.SNAPPY);
      } else if (compressionType.equals("lzo")) {
        ExampleOutputFormat.setCompression(job, CompressionCodecName.LZO);
      } else if (compressionType.equals("gzip")) {
        ExampleOutputFormat.setCompression(job, CompressionCodecName.GZIP);
      }
      if (inputFilename != null) {
        // Set InputFormat class and Mapper for first input location
        MultipleInputs.addInputPath(job, new Path(inputFilename), ExampleInputFormat.class,
            ParquetGroupMapper.class);
      }
    }
    // Set InputFormat class and Mapper for delta input location
    MultipleInputs.addInputPath(job, new Path(deltaFilename), TextInputFormat.class,
        DeltaMapper.class);

    // Submit and wait for job completion
    boolean jobSuccess = job.waitForCompletion(true);

    // Writes counters to counter file
    if (counterFile != null) {
      // Builds one JSON line, for example {"type":"summary","DeltaRecs":10,"OutputRecs":8}, with
      // one numeric entry per counter in the group.
      StringBuffer sb = new StringBuffer();
      sb.append("{\"type\":\"summary\"");
      for (Iterator<Counter> it = job.getCounters().getGroup(Run.COUNTER_GROUP).iterator(); it.hasNext(); ) {
        Counter c = it.next();
        sb.append(",\"" + c.getName() + "\":" + c.getValue());
      }
      sb.append("}");

      // The file system comes from the counter file's URI, and an existing file is overwritten.
      FileSystem fs = FileSystem.get(URI.create(counterFile), conf);
      FSDataOutputStream out = fs.create(new Path(counterFile), true);
      try {
        out.writeBytes(sb.toString());
      } finally {
        out.close();
      }
    }

    System.out.println(new Date() + ": Job complete " + jobSuccess);
    // Counters are still written for a failed job before this exception is thrown.
    if (jobSuccess == false) {
      throw new Exception(new Date() + "Job Failed");
    }
  }

  /**
   * Reads a field from the end of the array when index is negative: for a 5-field array, -2 gives
   * part[3]. An out-of-range index becomes a RuntimeException.
   */
  public static String getField(String[] part, int index) {
    try {
      return part[index >= 0 ? index : part.length + index];
    } catch (Exception ex) {
      throw new RuntimeException("Error reading field " + index + " in " + part + " of length "
          + part.length);
    }
  }

  /**
   * Joins fields with a pipe and no trailing delimiter: {"a","b"} gives "a|b", and an empty array
   * gives "".
   */
  public static String join(String[] part) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < part.length; i++) {
      sb.append(part[i]);
      if (i < part.length - 1) sb.append(DELIM_PIPE);
    }
    return sb.toString();
  }

  /**
   * Copies an inclusive range from start = offset + firstIndex to end = resolved lastIndex +
   * endIndex, where a negative lastIndex counts from the end. For 10 elements, offset 2,
   * firstIndex 1, lastIndex -1 and endIndex 0, start is 3, end is 9, and it copies 7 elements.
   */
  public static String[] slice(String[] source, int offset, int firstIndex, int lastIndex,
                               int endIndex) {
    int start = offset + firstIndex;
    int end = (lastIndex < 0 ? source.length + lastIndex : lastIndex) + endIndex;
    int len = end - start + 1;
    String[] result = new String[len];
    for (int i = 0; i < len; i++) {
      result[i] = source[start + i];
    }
    return result;
  }

  static char FIELD_DELIMITER = '|';

  // Splits on the field delimiter, skipping delimiters escaped with a backslash
  public static String[] splitRecord(String str) {
    // esc and delim always hold the next backslash and next delimiter positions, with len standing
    // in for "none left".
    int len = str.length();
    int esc = str.indexOf('\\');
    if (esc == -1) {
      esc = len;
    }
    ArrayList<String> parts = new ArrayList<String>();
    int pos = 0;
    int delim = str.indexOf(FIELD_DELIMITER);
    if (delim == -1) {
      delim = len;
    }

    // Each pass either skips one escape or emits one field. The last field ends at len, after
    // which pos becomes len + 1 and the loop stops. Backslashes stay in the output: "a\|b|c" gives
    // ["a\|b","c"], "a|" gives ["a",""], and "" gives [""].
    while (pos <= len) {
      // A backslash before the next delimiter escapes the following character, so the scan jumps
      // two places past it.
      if (esc < delim) {
        esc += 2;
        int pos2 = esc;
        esc = str.indexOf('\\', esc);
        if (esc == -1) {
          esc = len;
        }
        // The skipped character was the delimiter itself, so the search for the next real
        // delimiter restarts after the escape.
        if (pos2 > delim) {
          delim = str.indexOf(FIELD_DELIMITER, pos2);
          if (delim == -1) {
            delim = len;
          }
        }
      }
      // No escape lies before this delimiter, so the text from pos up to it is a complete field.
      if (esc >= delim) {
        parts.add(str.substring(pos, delim));
        pos = delim + 1;
        delim = str.indexOf(FIELD_DELIMITER, pos);
        if (delim == -1) {
          delim = len;
        }
      }
    }
    return parts.toArray(new String[parts.size()]);
  }


  /**
   * Base64-decodes the text, gunzips it in 10000-byte reads, and turns each chunk into a String
   * with the platform default charset.
   */
  public static String[] decodeGzip(String s) throws IOException {
    byte[] bytes = Base64.getDecoder().decode(s);
    GZIPInputStream gzipIn = null;
    StringBuffer sb = new StringBuffer();
    try {
      gzipIn = new GZIPInputStream(new ByteArrayInputStream(bytes));
      int len;
      byte[] buffer = new byte[10000];

      while ((len = gzipIn.read(buffer)) != -1) {
        sb.append(new String(buffer, 0, len));
      }
    } finally {
      if (gzipIn != null) {
        gzipIn.close();
      }
    }
    // Splitting on a single space means two spaces in a row produce an empty argument.
    return sb.toString().split(" ");
  }

  /**
   * Parses as UTC and returns null for null or empty input. A length of 20, or any length other
   * than 10, 19 or 21 and up, throws.
   */
  public static Date parseTimestamp(String s) {
    if (s == null || s.length() == 0) {
      return null;
    }
    try {
      // Longer values keep only milliseconds: a 26-character value is cut to its first 23
      // characters.
      if (s.length() >= 23) {
        SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateParser.parse(s.substring(0, 23));
      } else if (s.length() > 20) {
        SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateParser.parse(s + "000".substring(0, 23 - s.length()));
      } else if (s.length() == 19) {
        SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateParser.parse(s);
      } else if (s.length() == 10) {
        SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd");
        dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateParser.parse(s);
      } else {
        throw new RuntimeException("Error(HSP476): Unknown date format for date <" + s + ">");
      }
    } catch (ParseException pe) {
      throw new RuntimeException("Error(HSP486): Error " + pe);
    }
  }

  /**
   * Brings lengths 20 to 22 up to 23 characters with zeros and cuts anything longer to 23. Values
   * of 19 characters or fewer, including empty, pass through unchanged, and length 23 gains an
   * empty pad.
   */
  public static String normalizeTimestamp(String str) {
    if (str == null) {
      return str;
    }
    if (str.length() == 0) {
      return str;
    }
    if (str.length() > 19 && str.length() <= 23) {
      return str + "000".substring(0, 23 - str.length());
    } else if (str.length() <= 23) {
      return str;
    } else {
      return str.substring(0, 23);
    }
  }


  /**
   * Rewrites a value into a fixed form chosen by the first letter of the type. For T and D this is
   * a 26-character timestamp with six fractional digits.
   */
  public static String formatValue(String value, String type) {
    try {
      String result = value;
      char typeChar = type.charAt(0);
      // A blank value becomes the epoch. Up to 10 characters gets a midnight time appended, up to
      // 19 gets ".000000", over 26 is cut, and lengths 20 to 26 are padded with zeros: a
      // 23-character value gains "000".
      if (typeChar == TYPE_T || typeChar == TYPE_D) {
        if (value.trim().length() == 0) {
          result = "1970-01-01 00:00:00.000000"; // In case of a zero length value provide a valid
          // timestamp
        } else if (value.length() <= 10) {
          result = value + " 00:00:00.000000";
        } else if (value.length() <= 19) {
          result = value + ".000000";
        } else if (value.length() > 26) {
          result = value.substring(0, 26);
        } else {
          result = value + "000000".substring(0, 26 - value.length());
        }
      } else if (typeChar == TYPE_F) {
        if (value.trim().length() == 0) {
          result = "0";
        } else {
          // The scale is the number after the dot in the type, so "F12.4" gives 4. A type without
          // a dot throws and is wrapped below.
          int scale = Integer.parseInt(type.substring(1).split("\\.")[1]);
          String[] parts = value.split("\\.");
          if (parts.length == 1) {
            parts = new String[] {value, ""};
          }
          if (parts[0].length() == 0) {
            parts[0] = "0";
          }
          // Pads the fraction up to the scale without cutting a longer one: with scale 4, "3.5"
          // gives "3.5000", ".5" gives "0.5000", and "7" gives "7.0000".
          while (parts[1].length() < scale) {
            parts[1] += "0";
          }
          result = parts[0] + "." + parts[1];
        }
      } else if (typeChar == TYPE_I) {
        // A whitespace-only integer becomes "0", and a trailing ".0" is dropped, so "42.0" gives
        // "42".
        if (value.trim().length() == 0) {
          result = "0";
        } else if (value.endsWith(".0")) {
          result = value.substring(0, value.length() - 2);
        } else {
          result = value;
        }
      } else {
        // Only a truly empty value changes; whitespace-only text is kept as it is.
        if (value.length() == 0) {
          result = " ";  // In case of a zero length value correct to a single blank.
        }
      }
      return result;
    } catch (RuntimeException e) {
      throw new RuntimeException("Error(HP559): Error parsing Value <" + value + ">" + type, e);
    }
  }

  /**
   * Returns a negative, zero or positive result like compareTo, and wraps any parse failure with
   * both values and the type.
   */
  public static int compareValues(String value1, String value2, String type) {
    try {
      char typeChar = type.charAt(0);
      if (typeChar == TYPE_I) {
        return Long.compare(Long.parseLong(formatValue(value1, type)), Long.parseLong(formatValue(value2, type)));
      } else if (typeChar == TYPE_D || typeChar == TYPE_T) {
        // Both sides are padded to the same 26-character layout, which makes string order follow
        // time order. Every other type compares the raw strings without formatting.
        return formatValue(value1, type).compareTo(formatValue(value2, type));
      } else {
        return value1.compareTo(value2);
      }
    } catch (RuntimeException e) {
      throw new RuntimeException("Error(HP559): Error parsing Value <" + value1 + "/" + value2 + ">" + type, e);
    }
  }

}
