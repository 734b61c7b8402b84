/*
 * Projects each incoming record onto a configured list of column positions and hands the rebuilt
 * record to a TextSink. The first reduce call reads the position list from the job configuration
 * and keeps it for every later call. The key is not used in the output.
 */
package unnamed;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * ColumnProjectingReducer
 */
public class ColumnProjectingReducer {

	/**
	 * The sink receives every projected record; the caller owns it and chooses where the lines go.
	 */
	public ColumnProjectingReducer(TextSink sink) {
		this.sink = sink;
	}

	private TextSink sink;
	
	
	/**
	 * Each value is split with Run.splitRecord, and its fields are rejoined with Run.join in the
	 * configured order. For example, positions {2,-1,5} applied to four fields (a,b,c,d) give
	 * (c,"",""): -1 always yields an empty field, and 5 is past the end.
	 */
	protected void reduce(Text key, Iterable<Text> values, Reducer.Context context) throws IOException, InterruptedException {
		loadColumnIndexes(context);
		
		for (Text value : values) {
			String fields[] = Run.splitRecord(value.toString());
			String result[] = new String[columnIndexes.length];
			for (int i = 0; i<columnIndexes.length; i++) {
				if (columnIndexes[i] == -1) result[i] = ""; 
				else if (columnIndexes[i] < fields.length) result[i] = fields[columnIndexes[i]];
				else result[i] = "";
			}
			Text out = new Text(Run.join(result));
			sink.write(out);
		}
	}
	
	
	/**
	 * Stays null until the first reduce call fills it; the null check in loadColumnIndexes depends
	 * on that.
	 */
	int columnIndexes[] = null;

	private void loadColumnIndexes(Reducer.Context context) {
		if (columnIndexes != null) return;
		
		// The configuration must hold COL_INX_KEY, because get returns null otherwise. Entries are
		// comma separated, and each may carry a ":" suffix.
		String[] indexes = context.getConfiguration().get(Run2.COL_INX_KEY).split(",");

		columnIndexes = new int[indexes.length];
		for (int i = 0; i < indexes.length; i++) {
			// Only the part before the first colon is kept, so "3:name" becomes 3. A part that is
			// not an integer makes parseInt throw NumberFormatException.
			String[] s = indexes[i].split(":");
			columnIndexes[i] = Integer.parseInt(s[0]);
		}
	}

}
