/*
 * Turns change rows of the form op|pkey|vhash|date|end date|seq|fields into versioned rows
 * record|pkey|vhash|V or X|start|end, which it writes to a TextSink while Hadoop counters tally
 * what was written, skipped or replaced. reduceChanges keeps one pending version at a time. It
 * expects each pkey's rows to arrive together and treats their arrival order as time order,
 * closing a version when the hash changes or a delete arrives. The other three methods keep a
 * HashMap per pkey instead and write its entries after the loop, in HashMap order. The two ByKey
 * variants write only record|pkey|vhash.
 */
package unnamed;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class ChangeReducer {
	private static final int bucketCount = 2;

	/**
	 * Receives every output line of all four reduce methods; the Reducer context is used only for
	 * counters and configuration.
	 */
	private TextSink outputSink;
	
	public ChangeReducer(TextSink textSink) {
		outputSink = textSink;
	}
	
	/**
	 * Example for one pkey K: a V row with hash h1 and date d1, then a U row with hash h2 and date
	 * d2. The first row becomes pending. The second has a new hash, so r1|K|h1|X|d1|d2 is written
	 * and the U row becomes pending with the open end date. emitVersion writes it as
	 * r2|K|h2|V|d2|OPEN_DATE_DEFAULT once the pkey changes or the values run out.
	 */
	public void reduceChanges(Text key, Iterable<Text> values, Reducer.Context context) throws IOException, InterruptedException {
		String[] previous = null;
		String create_date = null;
		String last_pkey = "";
		
		for (Text val : values) {
			String cur_rec = val.toString();
			String[] fields = Run.splitRecord(cur_rec);

			// An empty op field makes charAt throw, which fails the whole reduce call.
			char op = Run.getField(fields, 0).charAt(0);
			String pkey = Run.getField(fields, 1);
			String vhash = Run.getField(fields, 2);
			String rec_date = Run.getField(fields, 3);
			String end_date = Run.getField(fields, 4);
			String seq = Run.getField(fields, 5);
			String[] record = Run.slice(fields, 5, 1, -1, 0);

			// A new pkey flushes the previous key's pending version as open and clears
			// create_date, so the base-date filter applies to each key separately.
			if (!pkey.equals(last_pkey)) {
				if (previous != null) emitVersion(previous, context);
				previous = null;
				create_date = null;
				last_pkey = pkey;
			}
	    	// Base records, whose seq is "0", set the reference date. Later delta records with an
	    	// earlier date are dropped as old.
	    	if (seq.equals("0")) {
	    		create_date = rec_date;
	    	}
			
			// Already closed rows pass through reordered as record|pkey|vhash|X|date|end_date. The
			// pending version is left untouched.
			if (op == 'X') {
				Text out = new Text(Run.join(record) + '|' + pkey + '|' + vhash + '|' + op + '|' + rec_date + '|' + end_date);
				outputSink.write(out);
				context.getCounter(Run.COUNTER_GROUP, "OutputBytes").increment(out.getLength());
				context.getCounter(Run.COUNTER_GROUP, "OutputRecs").increment(1);
				// The counter name takes the op letter, here OutputRecsX.
				context.getCounter(Run.COUNTER_GROUP, "OutputRecs" + op).increment(1);
			}
			else {
				if (!seq.equals("0")) {
					// Dates compare as strings, so their format must sort in time order; if no
					// base row has come earlier for this key, nothing is dropped.
					if (create_date != null && rec_date.compareTo(create_date) < 0) {
						context.getCounter(Run.COUNTER_GROUP, "OutputRecsOld").increment(1);
						continue;
					}
				}
				// Kept before previous may be cleared below, so the counter further down can tell
				// a first version (OutputOpLI) from a replacement (OutputOpLU).
				String[] lastVersion = previous;
				if (previous != null) {
					// The closed row keeps the pending start date and takes this row's date as its
					// end; the pending end date is not written. A delete (D or d) closes the
					// version even when the hash matches, and then nothing new becomes pending.
					if (!previous[2].equals(vhash) || op == 'D' || op == 'd') {
						Text out = new Text(previous[0] + '|' + previous[1] + '|' + previous[2] + '|' + 'X' + '|' + previous[3] + '|' + rec_date);
						outputSink.write(out);
						previous = null;
						context.getCounter(Run.COUNTER_GROUP, "OutputBytes").increment(out.getLength());
						context.getCounter(Run.COUNTER_GROUP, "OutputRecs").increment(1);
						context.getCounter(Run.COUNTER_GROUP, "OutputOpLD").increment(1);
						context.getCounter(Run.COUNTER_GROUP, "OutputOpPU").increment(1);
						context.getCounter(Run.COUNTER_GROUP, "OutputRecsX").increment(1);
					}
					else if (previous[2].equals(vhash)) {
						context.getCounter(Run.COUNTER_GROUP, "OutputRecsDup").increment(1);
						continue;
					}
				}
				// These ops open a new pending version with the open end date; ops other than
				// these and V leave previous as the close step above left it.
				if (op == 'I' || op == 'i' || op == 'A' || op == 'U') {
					String[] next = new String[5];
					next[0] = Run.join(record);
					next[1] = pkey;
					next[2] = vhash;
					next[3] = rec_date;
					next[4] = Run.OPEN_DATE_DEFAULT;
					previous = next;
					context.getCounter(Run.COUNTER_GROUP, "OutputOpL" + (lastVersion == null? "I" : "U")).increment(1);
					if (op == 'I' || op == 'A') {
						context.getCounter(Run.COUNTER_GROUP, "OutputOpPI").increment(1);
						if (op == 'A') {
							context.getCounter(Run.COUNTER_GROUP, "OutputRecsAChg").increment(1);
						}
					}
					else {
						context.getCounter(Run.COUNTER_GROUP, "OutputOpPU").increment(1);
					}
				}
				else if (op == 'V') {
					// A V row keeps its own end date and, unlike the ops above, adds to no
					// OutputOp counter.
					String[] next = new String[5];
					next[0] = Run.join(record);
					next[1] = pkey;
					next[2] = vhash;
					next[3] = rec_date;
					next[4] = end_date;
					previous = next;
				}
			}
		}
		// Flushes the last key's pending version.
		if (previous != null) emitVersion(previous, context);
	}

	/**
	 * Expects the five-slot array built in reduceChanges and writes its start date with the open
	 * end date.
	 */
	private void emitVersion(String[] previous, Reducer.Context context) throws IOException, InterruptedException {
		// emit the pending record as an open 'V' version
		Text out = new Text(previous[0] + '|' + previous[1] + '|' + previous[2] + '|' + 'V' + '|' + previous[3] + '|' + Run.OPEN_DATE_DEFAULT);
		context.getCounter(Run.COUNTER_GROUP, "OutputBytes").increment(out.getLength());
		context.getCounter(Run.COUNTER_GROUP, "OutputRecs").increment(1);
		context.getCounter(Run.COUNTER_GROUP, "OutputRecsV").increment(1);
		outputSink.write(out);
	}

	public void reduceLatest(Text key, Iterable<Text> values, Reducer.Context context) throws IOException, InterruptedException {
		Configuration conf = context.getConfiguration();
		// When the setting is unset this is null, and closing rows then end with the text null.
		String run_date = conf.get(Run.CONF_RUN_DATE);
		//store the latest record per pkey
		Map<String, String[]> latestMap = new HashMap<String, String[]>();
		
		for (Text val : values) {
			String cur_rec = val.toString();
			String[] fields = Run.splitRecord(cur_rec);

			String op = Run.getField(fields, 0);
			char opc = op.charAt(0);
			String pkey = Run.getField(fields, 1);
			String vhash = Run.getField(fields, 2);
			String rec_date = Run.getField(fields, 3);
			String end_date = Run.getField(fields, 4);
			String[] record = Run.slice(fields, 5, 1, -1, 0);

			if (opc == 'X') {
				Text out = new Text(Run.join(record) + '|' + pkey + '|' + vhash + '|' + opc + '|' + rec_date + '|' + end_date);
				outputSink.write(out);
				context.getCounter(Run.COUNTER_GROUP, "OutputBytes").increment(out.getLength());
				context.getCounter(Run.COUNTER_GROUP, "OutputRecs").increment(1);
				context.getCounter(Run.COUNTER_GROUP, "OutputRecs" + opc).increment(1);
				continue;
			}
			String[] latestRec = latestMap.get(pkey);
			if (latestRec == null) {
				String[] next = new String[6];
				next[0] = Run.join(record);
				next[1] = pkey;
				next[2] = vhash;
				next[3] = rec_date;
				next[4] = end_date;
				next[5] = op;
				latestMap.put(pkey, next);
			}
			else if (vhash.equals(latestRec[2])) {
				latestRec[5] = "V";
				latestMap.put(pkey, latestRec);
				context.getCounter(Run.COUNTER_GROUP, "OutputRecsDup").increment(1);
				continue;
			}
			else {
				Text out = new Text(latestRec[0] + '|' + latestRec[1] + '|' + latestRec[2] + '|' + 'X' + '|' + latestRec[3] + '|' + fields[3]);
				outputSink.write(out);
				context.getCounter(Run.COUNTER_GROUP, "OutputBytes").increment(out.getLength());
				context.getCounter(Run.COUNTER_GROUP, "OutputRecs").increment(1);
				context.getCounter(Run.COUNTER_GROUP, "OutputRecsX").increment(1);

				String[] next = new String[6];
				next[0] = Run.join(record);
				next[1] = pkey;
				next[2] = vhash;
				next[3] = rec_date;
				next[4] = end_date;
				next[5] = op;
				latestMap.put(pkey, next);
			}
		}
		// Entries come out in HashMap order, not arrival order.
		for (String[] latestRec : latestMap.values()) {
			Text out;
			if (latestRec[5].equals("x")) {
				out = new Text(latestRec[0] + '|' + latestRec[1] + '|' + latestRec[2] + '|' + 'X' + '|' + latestRec[3] + '|' + run_date);
				context.getCounter(Run.COUNTER_GROUP, "OutputBytes").increment(out.getLength());
				context.getCounter(Run.COUNTER_GROUP, "OutputRecs").increment(1);
				context.getCounter(Run.COUNTER_GROUP, "OutputRecsX").increment(1);
			}
			else {
				out = new Text(latestRec[0] + '|' + latestRec[1] + '|' + latestRec[2] + '|' + 'V' + '|' + latestRec[3] + '|' + Run.OPEN_DATE_DEFAULT);
				context.getCounter(Run.COUNTER_GROUP, "OutputBytes").increment(out.getLength());
				context.getCounter(Run.COUNTER_GROUP, "OutputRecs").increment(1);
				context.getCounter(Run.COUNTER_GROUP, "OutputRecsV").increment(1);
			}
			outputSink.write(out);
		}
	}

	
	public void reduceLatestByKey(Text key, Iterable<Text> values, Reducer.Context context) throws IOException, InterruptedException {
		//store the latest record per pkey
		String[] latestRec;
		Map<String, String[]> latestMap = new HashMap<String, String[]>();
		char op;
		
		for (Text val : values) {
			String cur_rec = val.toString();
			String[] fields = Run.splitRecord(cur_rec);

			String opStr = Run.getField(fields, 0);
			// The exception text carries the raw row for diagnosis.
			if (opStr.length() < 1) {
				throw new RuntimeException("rec=" + cur_rec);
			}
			op = opStr.charAt(0);
			String[] record = Run.slice(fields, 5, 1, -1, 0);
			String pkey = Run.getField(fields, 1);
			String vhash = Run.getField(fields, 2);
			latestRec = latestMap.get(pkey);
			
			if (latestRec != null) {
				latestMap.remove(pkey);
				if (!latestRec[2].equals(vhash)) {
					context.getCounter(Run.COUNTER_GROUP, "OutputRecsAChg").increment(1);
				}
			}
			else if (op == 'A') {
				context.getCounter(Run.COUNTER_GROUP, "OutputRecsAChg").increment(1);
			}
			
			if (op == 'I' || op == 'i' || op == 'U' || op == 'A' || op == 'V') {
				String[] next = new String[3];
				next[0] = Run.join(record);
				next[1] = pkey;
				next[2] = vhash;
				latestMap.put(pkey, next);
			}
		}	
		for (String[] latRec : latestMap.values()) {
			Text out = new Text(latRec[0] + '|' + latRec[1] + '|' + latRec[2]);
			outputSink.write(out);
			context.getCounter(Run.COUNTER_GROUP, "OutputBytes").increment(out.getLength());
			context.getCounter(Run.COUNTER_GROUP, "OutputRecs").increment(1);
			context.getCounter(Run.COUNTER_GROUP, "OutputRecsV").increment(1);
		}
	}
	
	/**
	 * Same as reduceLatestByKey, except that V rows are not stored: a V row only removes the
	 * earlier entry, so keys whose latest row is V are not written.
	 */
	public void reduceLatestByKeyNoVersion(Text key, Iterable<Text> values, Reducer.Context context) throws IOException, InterruptedException {
		//store the latest record per pkey
		String[] latestRec;
		Map<String, String[]> latestMap = new HashMap<String, String[]>();
		char op;
		
		for (Text val : values) {
			String cur_rec = val.toString();
			String[] fields = Run.splitRecord(cur_rec);

			String opStr = Run.getField(fields, 0);
			if (opStr.length() < 1) {
				throw new RuntimeException("rec=" + cur_rec);
			}
			op = opStr.charAt(0);
			String[] record = Run.slice(fields, 5, 1, -1, 0);
			String pkey = Run.getField(fields, 1);
			String vhash = Run.getField(fields, 2);
			latestRec = latestMap.get(pkey);
			
			if (latestRec != null) {
				latestMap.remove(pkey);
				if (!latestRec[2].equals(vhash)) {
					context.getCounter(Run.COUNTER_GROUP, "OutputRecsAChg").increment(1);
				}
			}
			else if (op == 'A') {
				context.getCounter(Run.COUNTER_GROUP, "OutputRecsAChg").increment(1);
			}
			
			if (op == 'I' || op == 'i' || op == 'U' || op == 'A') {
				String[] next = new String[3];
				next[0] = Run.join(record);
				next[1] = pkey;
				next[2] = vhash;
				latestMap.put(pkey, next);
			}
		}	
		for (String[] latRec : latestMap.values()) {
			Text out = new Text(latRec[0] + '|' + latRec[1] + '|' + latRec[2]);
			outputSink.write(out);
			context.getCounter(Run.COUNTER_GROUP, "OutputBytes").increment(out.getLength());
			context.getCounter(Run.COUNTER_GROUP, "OutputRecs").increment(1);
			context.getCounter(Run.COUNTER_GROUP, "OutputRecsV").increment(1);
		}
	}
}
