/*
 * Counts rows and sums per-row checksums, optionally split into value ranges of one column, and
 * reports the results only through job counters. setup reads the slice column and its bounds, the
 * checksummed columns, the as-of date, the count-only flag and the mode from the configuration.
 * reduce filters each row, finds its slice and adds to that slice's count and checksum. cleanup
 * publishes both arrays. Because checksums are summed, neither row order nor the split of keys
 * across reducers changes the totals.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.Reducer.Context;

public class CompareReducer extends Reducer<Text, Text, Text, Text> implements TextSink {

	Context context;
	int sliceColumn = -1;
	boolean countOnly = false;
	char modeCode;
	String sliceFormat = null;
	List<Integer> columnIndexes = new ArrayList<Integer>();
	List<String> columnFormats = new ArrayList<String>();
	String asOfDate = "";
	List<String> sliceBounds = new ArrayList<String>();
	long[] counts;
	long[] checksums;

	public void setup(Context context) {
		Configuration conf = context.getConfiguration();
		String slice = conf.get(SliceCompareJob.SLICE_COL_KEY);

		if (slice != null && slice.length() > 0) {
			String[] split = slice.split(":");
			try {
				// Configured as column, colon, format with a 1-based column, so a setting starting
				// "3:" gives sliceColumn 2, read from field 8 once the data offset of 6 is added.
				sliceColumn = Integer.parseInt(split[0]) - 1;
				sliceFormat = split[1];
			} catch (Exception e) {
				throw new RuntimeException("Error(RCM033): Error parsing " + slice, e);
			}
		}

		String columnList = conf.get(SliceCompareJob.COL_LIST_KEY);

		if (columnList != null && columnList.length() > 0) {
			String[] columnArray = columnList.split(",");
			for (int i = 0; i < columnArray.length; i++) {
				String[] split = columnArray[i].split(":");
				// Each comma-separated entry uses the same 1-based column and format form; the
				// list order fixes the order in which checksum joins the values.
				columnIndexes.add(Integer.parseInt(split[0]) - 1);
				columnFormats.add(split[1]);
			}
		}

		// When no as-of date is set, a far-future default applies, so in history mode the filter
		// in reduce keeps only rows whose expiry lies beyond it.
		asOfDate = Run.normalizeTimestamp(conf.get(SliceCompareJob.AS_OF_DATE_KEY));
		if (asOfDate == null || asOfDate.length() == 0)
			asOfDate = "2999-01-01 00:00:00.000000";
		String sliceBoundString = conf.get(SliceCompareJob.SLICE_LIST_KEY);

		if (sliceBoundString != null && sliceBoundString.length() > 0) {
			String[] bounds = sliceBoundString.split(",");

			for (int i = 0; i < bounds.length; i++)
				sliceBounds.add(Run.formatValue(bounds[i], sliceFormat));

			// N bounds define N-1 slices, so "0,10,20" yields two slices; with no bounds a single
			// slot holds the totals for every row.
			counts = new long[bounds.length - 1];
			checksums = new long[bounds.length - 1];
		} else {
			counts = new long[1];
			checksums = new long[1];
		}

		String countOnlyTag = conf.get(SliceCompareJob.COUNT_ONLY_KEY);
		if (countOnlyTag != null && countOnlyTag.equals("Y"))
			countOnly = true;

		// Compared case-sensitively with 'H' in reduce; the mode setting must be present for setup
		// to finish.
		modeCode = conf.get(Run.CONF_MODE).charAt(0);
	}

	protected void reduce(Text key, Iterable<Text> values, Context context) {
		this.context = context;
		for (Iterator<Text> iter = values.iterator(); iter.hasNext();) {
			Text text = iter.next();
			String[] row = Run.splitRecord(text.toString());
			if (modeCode == 'H') {
				// fields 3 and 4 hold the effective and expiry timestamps
				String effectiveDateTime = Run.normalizeTimestamp(Run.getField(row, 3));
				String expiryDateTime = Run.normalizeTimestamp(Run.getField(row, 4));
				// History rows are kept only while effective <= asOfDate < expiry, compared as
				// normalized timestamp strings, so a row expiring exactly at asOfDate is skipped.
				if (asOfDate.compareTo(effectiveDateTime) <0)
					continue;
				if (asOfDate.compareTo(expiryDateTime) >=0)
					continue;
			}
			if (sliceBounds.size() == 0) {
				counts[0]++;
				if (!countOnly)
					checksums[0] += checksum(row);
			} else {
				// data columns start at field 6
				String sliceValue = Run.formatValue(Run.getField(row, 6 + sliceColumn), sliceFormat);
				for (int i = 0; i < sliceBounds.size() - 1; i++) {
					// Slice i covers values from bounds[i] inclusive up to bounds[i+1] exclusive,
					// as Run.compareValues orders them; with bounds 0,10,20 a value of 10 lands in
					// slice 1, and a value of 20 or below 0 is counted nowhere.
					if (Run.compareValues(sliceValue, sliceBounds.get(i), sliceFormat) >= 0
							&& Run.compareValues(sliceValue, sliceBounds.get(i + 1), sliceFormat) < 0) {
						counts[i]++;
						if (!countOnly)
							checksums[i] += checksum(row);
						break;
					}
				}
			}
		}
	}

	/**
	 * Joins the formatted configured columns with "|" and returns the first four bytes of their
	 * MD5 digest as an unsigned big-endian number from 0 to 2^32-1, so equal column values always
	 * give the same result whatever the other columns hold.
	 */
	public long checksum(String[] row) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < columnIndexes.size(); i++) {
			if (i > 0)
				buffer.append("|");
			StringBuffer value = new StringBuffer(Run.formatValue(Run.getField(row,
					6 + columnIndexes.get(i)), columnFormats.get(i)));
			int p = 0;
			// drop escaping backslashes, keeping the character they escape
			while ((p = value.indexOf("\\", p)) != -1) {
				// Deleting the backslash moves the escaped character to p, and p++ steps past it,
				// so a\,b becomes a,b and a doubled backslash keeps one.
				value.deleteCharAt(p);
				p++;
			}
			buffer.append(value);
		}
		byte[] bytes = buffer.toString().getBytes(StandardCharsets.UTF_8);
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			System.out.println("Error:" + e);
		}

		byte s[] = m.digest(bytes);
		long value = 0;
		for (int k = 0; k < 4; k++) {
			value = (value << 8) + (s[k] & 255);
		}

		return value;

	}

	public void write(Text value) {

	}



	public void cleanup(Context context) {
		for (int i = 0; i < counts.length; i++) {
			// Hadoop sums counters across reducer tasks, so each Count_i and Checksum_i ends as
			// the job-wide total for slice i however keys were partitioned.
			context.getCounter(SliceCompareJob.COUNTER_GROUP, "Count_" + i).increment(counts[i]);
			context.getCounter(SliceCompareJob.COUNTER_GROUP, "Checksum_" + i).increment(checksums[i]);
		}

	}

}
