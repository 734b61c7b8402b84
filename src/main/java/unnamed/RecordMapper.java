package unnamed;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * Builds the shuffle key and a pipe-joined value for each input record.
 */
public class RecordMapper  {
	public void emitRecord(Mapper.Context context, String val) throws IOException, InterruptedException {
		Configuration conf = context.getConfiguration();
		String mode = conf.get(Run.CONF_MODE);
		String cutoff_date = conf.get(Run.CONF_CUTOFF_DATE);
		String[] vals = Run.splitRecord(val);
		// In H and F modes, the last five fields are key hash, value hash, record type, change date
		// and end date.
		if (mode != null && (mode.equalsIgnoreCase("H") || mode.equalsIgnoreCase("F"))) {
			String keyhash = Run.getField(vals, -5);
			String vhash = Run.getField(vals, -4);
			String rectype = Run.getField(vals, -3);
			String changedate = Run.getField(vals, -2);
			String enddate = Run.getField(vals, -1);
			String[] fields = Run.slice(vals, 0, 0, -5, -1);
			
			// This counter uses the record type as read, before F mode renames V to x.
			context.getCounter("Loader-Stats", "InputRecs" + rectype).increment(1);
			if (mode.equalsIgnoreCase("F") && rectype.equals("V"))
				rectype = "x";
			context.getCounter("Loader-Stats", "InputRecs").increment(1);
			context.getCounter("Loader-Stats", "InputBytes").increment(val.length());
			// This is a string comparison, so it is chronological only when both dates share one
			// fixed-width format.
			if (cutoff_date != null && changedate.compareTo(cutoff_date) < 0) {
				context.getCounter("Loader-Stats", "OutputRecsCutoff").increment(1);
				return;
			}
			context.write(new Text(keyhash + "|" + "0" + "|" + rectype), new Text(rectype + "|" + keyhash + "|" + vhash + "|" + changedate + "|" + enddate + "|" + "0" + "|" + Run.join(fields)));
		}
		else {
			String keyhash = Run.getField(vals, -2);
			String vhash = Run.getField(vals, -1);
			String[] fields = Run.slice(vals, 0, 0, -2, -1);
			
			String rectype = "V";
			context.getCounter("Loader-Stats", "InputRecs").increment(1);
			context.getCounter("Loader-Stats", "InputRecs" + rectype).increment(1);
			context.getCounter("Loader-Stats", "InputBytes").increment(val.length());
			// Other modes carry no change date or end date. Those slots stay empty so the value
			// keeps the H/F field layout.
			context.write(new Text(keyhash + "|" + "0" + "|" + rectype), new Text(rectype + "|" + keyhash + "|" + vhash + "|" + "|" + "|" + "0" + "|" + Run.join(fields)));
		}
	}
}
