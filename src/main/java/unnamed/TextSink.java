package unnamed;

import org.apache.hadoop.io.Text;

/**
 * TextSink
 */
public interface TextSink {

	/**
	 * ColumnProjectingReducer sends every projected row here.
	 */
	public void write(Text text);
}
