/*
 * Passes each input line unchanged to RecordMapper.emitRecord, using a new RecordMapper per line;
 * any failure is printed to stderr with the line and rethrown, failing the task.
 */
package unnamed;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * Forward input to output with no change.
 *
 */
public class ForwardMapper extends Mapper<Object, Text, Text, Text>{

	@Override
	protected void map(Object key, Text value, Context context) {
		try {
			RecordMapper recordMapper = new RecordMapper();
			recordMapper.emitRecord(context, value.toString());
		}
		catch(Exception e) {
			System.err.println("Error(MT21): Error " + e);
			System.err.println("Error(MT21): Error processing <" + value + ">");
			throw new RuntimeException("Error(MT21): Error " + e + " processing <" + value + ">", e);
		}
	}

	
}
