/*
 * Runs each key group through ColumnProjectingReducer and writes every line passed back to write
 * unchanged as text with a NullWritable key. The context is captured before delegating because
 * write needs it.
 */
package unnamed;

import java.io.IOException;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.Reducer.Context;

public class TextOutputReducer extends Reducer<Text, Text, NullWritable, Text> implements TextSink {
	Context context;

	protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
		this.context = context;
		ColumnProjectingReducer projectingReducer = new ColumnProjectingReducer(this);
		projectingReducer.reduce(key, values, context);
	}

	public void write(Text value) throws IOException, InterruptedException {
		context.write(NullWritable.get(), value);
	}
}
