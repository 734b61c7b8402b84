/*
 * Runs the slice-compare reducer directly over one key's history rows through setup, reduce and
 * cleanup, then reads back the count and checksum of slice 0. Rows carry a slice number first in
 * their values, and the configuration sets one slice from 2 up to 5 and an as-of date.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Reducer;
import org.junit.Test;

@SuppressWarnings("unchecked")
public class CompareReducerTest {

	/** A row as RecordMapper hands on history: code|keyhash|vhash|start|end|0|values. */
	static Text row(String start, String end, String values) {
		return new Text("V|K|H|" + start + "|" + end + "|0|" + values);
	}

	/** Count_0 and Checksum_0 of one reducer run over the rows, as at 2026-02-01, slices [2,5). */
	static long[] compare(List<Text> rows) {
		Configuration conf = new Configuration(false);
		// The slice column is read as an integer, and slice_list gives the bounds of the single
		// slice checked here.
		conf.set("slice_col", "1:I");
		conf.set("slice_list", "2,5");
		conf.set("col_list", "1:I,2:S");
		conf.set("mode", "H");
		conf.set("as_of_date", "2026-02-01 00:00:00.000");
		Counters counters = new Counters();
		Reducer.Context context = ChangeReducerTest.context(conf, counters);
		CompareReducer reducer = new CompareReducer();
		reducer.setup(context);
		reducer.reduce(new Text("K"), rows, context);
		reducer.cleanup(context);
		return new long[] {counters.findCounter(SliceCompareJob.COUNTER_GROUP, "Count_0").getValue(),
				counters.findCounter(SliceCompareJob.COUNTER_GROUP, "Checksum_0").getValue()};
	}

	@Test
	public void countsOpenRowsWithinTheSliceBoundsInAnyOrder() {
		String open = "2999-12-31 00:00:00.000000";
		List<Text> rows = new ArrayList<Text>(List.of(
				row("2026-01-01 00:00:00.000000", open, "1|below the first bound"),
				row("2026-01-01 00:00:00.000000", open, "2|counted"),
				row("2026-02-01 00:00:00.000000", open, "3|counted, opened at the as-of date"),
				row("2026-01-01 00:00:00.000000", "2026-02-01 00:00:00.000000", "4|closed at the as-of date"),
				row("2026-03-01 00:00:00.000000", open, "4|opened after the as-of date"),
				row("2026-01-01 00:00:00.000000", open, "5|at the last bound")));
		// Of the six rows, only values 2 and 3 are counted. Value 1 is below the lower bound and
		// value 5 sits on the upper bound, which is excluded. The row closed exactly at the as-of
		// date and the row opened after it are not open at that date, while the row opened exactly
		// at it is.
		long[] result = compare(rows);
		assertEquals(2, result[0]);
		assertTrue(result[1] > 0);
		// Reversing the input must give the same checksum, so the checksum cannot depend on the
		// order of rows.
		Collections.reverse(rows);
		assertEquals(result[1], compare(rows)[1]);
	}
}
