/*
 * Hands each key group to ChangeReducer, choosing the method from the configured mode letter, and
 * emits every line passed to write as plain text with a NullWritable key. H, F and G, in either
 * case, select reduceChanges, reduceLatest and reduceLatestByKeyNoVersion. Any other mode, or no
 * mode at all, falls back to reduceLatestByKey. The context is stored before dispatch so that
 * write can reach it.
 */
package unnamed;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.Reducer.Context;

public class ModeDispatchReducer extends Reducer<Text, Text, NullWritable, Text> implements TextSink{
	String runDate = "1970-01-01 00:00:00";
	Context context;
	String mode;

	public void setup(Context context) {
		Configuration conf = context.getConfiguration();
		mode = conf.get(Run.CONF_MODE);
		runDate = conf.get(Run.CONF_RUN_DATE);
	}

	protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
		this.context = context;
		boolean	hist = mode != null && mode.toUpperCase().equals("H");
		boolean	flatHist = mode != null && mode.toUpperCase().equals("F");
		boolean	last = mode != null && mode.toUpperCase().equals("G");

		ChangeReducer changeReducer = new ChangeReducer(this);
		if (hist) {
			changeReducer.reduceChanges(key, values, context);
		} else if (flatHist) {
			changeReducer.reduceLatest(key, values, context);
		} else if (last) {
			changeReducer.reduceLatestByKeyNoVersion(key, values, context);
		} else {
			changeReducer.reduceLatestByKey(key, values, context);
		}
	}

	public void write(Text value) throws IOException, InterruptedException {
		context.write(NullWritable.get(), value);
	}
}
