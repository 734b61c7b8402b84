/*
 * Passes each text line through unchanged, keyed by the string form of its input key.
 */
package unnamed;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * TextPassThroughMapper
 */
public class TextPassThroughMapper extends Mapper<Object, Text, Text, Text> {

	@Override
	protected void map(Object key, Text val, Context context) throws IOException, InterruptedException {
		// With TextInputFormat the key is the line's byte offset, so a line at offset 120 is
		// emitted under "120".
		context.write(new Text(key.toString()), val);
	}

}
