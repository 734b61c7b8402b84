/*
 * Driver for a compare job that reads one data file and reports only through counters. It parses
 * the gzip-decoded argument list from args[1] into configuration keys: slice column and list,
 * column list, as-of timestamp, count-only flag, mode and table structure. It then runs
 * CompareReducer as both combiner and reducer, writing no output files. The mapper is chosen from
 * the -c value. After the job ends, when -m names a file, the counters in COUNTER_GROUP are
 * written there as a one-line JSON summary, even if the job failed.
 */
package unnamed;

import java.net.URI;
import java.util.Date;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.OrcNewInputFormat;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.CounterGroup;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.parquet.hadoop.example.ExampleInputFormat;

/**
 * SliceCompare
 *
 */

public class SliceCompareJob {
  
  public static final String SLICE_COL_KEY = "slice_col";
  public static final String COL_LIST_KEY = "col_list";
  public static final String AS_OF_DATE_KEY = "as_of_date";
  public static final String SLICE_LIST_KEY = "slice_list";
  public static final String COUNT_ONLY_KEY = "count_only";
  public static final String COUNTER_GROUP = "Bryteflow-Compare";
  public static final String COUNT_COUNTER = "Count";
  public static final String CHECKSUM_COUNTER = "Checksum";
  
  public SliceCompareJob() {
  }

  public static void main(String[] args) throws Exception {
    String dataFile = null;
    // The default stays local: AS_OF_DATE_KEY is only set when -l is given.
    String asOfDate = "2999-12-31 00:00:00";
    String errors = "";
    String jsonFile = null;
    String tableStructure = null;
    String compression = "none";
    
    char mode = 'H';

    Configuration hconf = new Configuration();
    hconf.set(Run.CONF_MODE, "H");

    String[] cmdLineArgs = Run.decodeGzip(args[1]);
    for (int i = 0; i < cmdLineArgs.length; i++) {
        if (cmdLineArgs[i].equals("-i")) { // input
            dataFile = cmdLineArgs[++i];
        } else if (cmdLineArgs[i].equals("-b")) { // column indexes
            String columnIndexes = cmdLineArgs[++i];
            hconf.set(COL_LIST_KEY, columnIndexes);
        } else if (cmdLineArgs[i].equals("-l")) { 
            asOfDate = cmdLineArgs[++i];
            // A 'T' separator is turned into a space before Run.normalizeTimestamp sees the value.
            hconf.set(AS_OF_DATE_KEY, Run.normalizeTimestamp(asOfDate.replace('T', ' ')));
        } else if (cmdLineArgs[i].equals("-g")) {
            String sliceCol = cmdLineArgs[++i];
            // The split limit of 2 keeps the rest intact: "col,a,b,c" stores "col" and "a,b,c". A
            // value with no comma makes sliceElems[1] throw.
            String[] sliceElems = sliceCol.split(",", 2);
            hconf.set(SLICE_COL_KEY, sliceElems[0]);
            hconf.set(SLICE_LIST_KEY, sliceElems[1]);
        } else if (cmdLineArgs[i].equals("-m")) {
            jsonFile = cmdLineArgs[++i];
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
        } else if (cmdLineArgs[i].equals("-o")) { // output directory
            // -o and -n are accepted so the argument list stays compatible with Run2, and their
            // values are skipped.
            i++;
        } else if (cmdLineArgs[i].equals("-n")) { // specify the number of reduce tasks
            i++;
        } else if (cmdLineArgs[i].equals("-q")) {			// compare only qty
            // -q takes no value and only sets the flag.
            hconf.set(COUNT_ONLY_KEY, "Y");
        } else if (cmdLineArgs[i].equals("-t")) { // table structure
            tableStructure = cmdLineArgs[++i];
        } else {
            errors += "Unknown arg: " + cmdLineArgs[i] + "\n";
        }
    }    
    hconf.set(Run.CONF_MODE, String.valueOf(mode));
    
    if (tableStructure != null) {
        hconf.set(Run.CONF_TAB_STRUCT, tableStructure);
    }

	if (errors.length() > 0) {
		System.out.println("Errors encountered:\n" + errors);
		throw new Exception("Errors encountered:\n" + errors);
	}
	
	System.out.println(new Date() + ": Start compare");
    Job job = Job.getInstance(hconf, "IXLJob");
        
    job.setJarByClass(SliceCompareJob.class);
    job.setReducerClass(CompareReducer.class);
    // Because the same class also runs as a combiner, its output must have the map output types
    // (Text, Text) set below.
    job.setCombinerClass(CompareReducer.class);
    // Nothing is written to files; the job's result is only its counters.
    job.setOutputFormatClass(NullOutputFormat.class);
    
    job.setMapOutputKeyClass(Text.class);

    job.setMapOutputValueClass(Text.class);
	// TEXT and CSV data file
	if (compression.equals("none") || compression.equals("gzip") || compression.equals("bzip2")
			|| compression.equals("csv.none") || compression.equals("csv.gzip") || compression.equals("csv.bzip2")) {    
	    if (dataFile != null) {
	        MultipleInputs.addInputPath(job, new Path(dataFile), TextInputFormat.class, ForwardMapper.class);
	    }
	} else if(compression.startsWith("orc.")){
		if (dataFile != null) {
			MultipleInputs.addInputPath(job, new Path(dataFile), OrcNewInputFormat.class, OrcRecordMapper.class);
		}		
	} else if(compression.startsWith("parquet.")) {
		if (dataFile != null) {
            MultipleInputs.addInputPath(job,new Path(dataFile), ExampleInputFormat.class, ParquetGroupMapper.class);
        }
	}
    // The result is checked only at the end, so the JSON summary is written even for a failed job.
    boolean result = job.waitForCompletion(true);
    
    if (jsonFile != null) {
        CounterGroup cgroup = job.getCounters().getGroup(COUNTER_GROUP);
        StringBuffer json = new StringBuffer();
        json.append("{\"type\":\"summary\"");
        
        for (Iterator<Counter> it = cgroup.iterator(); it.hasNext(); ) {
            Counter counter = it.next();
            // Counters Count=10 and Checksum=42 give {"type":"summary","Count":10,"Checksum":42}.
            // If the group has no counters, only the type entry is written.
            json.append(",\"" + counter.getName() + "\":" + counter.getValue());
        }
        json.append("}");
        FileSystem fs = FileSystem.get(URI.create(jsonFile), hconf);
        // The true flag overwrites an existing summary file.
        FSDataOutputStream fout = fs.create(new Path(jsonFile), true);
        try {
            fout.writeBytes(json.toString());
            System.out.println("json=" + json);
        } finally {
            fout.close();
        }
    }
    
    System.out.println(new Date() + ": Job complete " + result);
    if (!result) throw new Exception(new Date() + "Job Failed");
  }    
}
