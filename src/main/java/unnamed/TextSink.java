/*
 * Receives each finished text line; ColumnProjectingReducer writes every projected record through
 * it.
 */
package unnamed;

import java.io.IOException;

import org.apache.hadoop.io.Text;

/**
 * TextSink
 */
public interface TextSink {

	public void write(Text text) throws IOException, InterruptedException;
}
