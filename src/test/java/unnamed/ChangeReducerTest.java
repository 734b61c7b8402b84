/*
 * Tests the reducer that merges earlier output rows with delta rows for one key. Each emitted line
 * is captured in a list instead of being written out. A mocked context serves a configuration
 * holding only a run date, and it routes counter lookups to a real Counters object so the tests
 * can read the counts afterwards. The history test checks which versions come out open or closed
 * for one key. The flat test calls the latest-only path twice to show a base row with no delta
 * coming out closed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Reducer;
import org.junit.Before;
import org.junit.Test;

@SuppressWarnings("unchecked")
public class ChangeReducerTest {
	List<String> out = new ArrayList<String>();
	Counters counters = new Counters();
	Reducer.Context context;
	/**
	 * The sink appends each emitted Text as a string, so out keeps the emission order that the
	 * assertions compare against.
	 */
	ChangeReducer reducer = new ChangeReducer(text -> out.add(text.toString()));

	/** A reduce context that reads conf and counts into counters. */
	static Reducer.Context context(Configuration conf, Counters counters) {
		Reducer.Context context = mock(Reducer.Context.class);
		when(context.getConfiguration()).thenReturn(conf);
		// Each getCounter call answers with the counter of the same group and name in the shared
		// Counters, which creates it on first use, so counter() can read afterwards whatever the
		// reducer incremented.
		when(context.getCounter(anyString(), anyString()))
				.thenAnswer(call -> counters.findCounter((String) call.getArgument(0), (String) call.getArgument(1)));
		return context;
	}

	@Before
	public void setUp() {
		// Passing false leaves out default resources, so run_date is the only setting; the flat
		// test expects a row missing from the delta to be closed at this date.
		Configuration conf = new Configuration(false);
		conf.set("run_date", "2026-03-01");
		context = context(conf, counters);
	}

	/** A row of earlier output as RecordMapper hands it on: code|keyhash|vhash|start|end|0|values. */
	static Text base(String code, String vhash, String start, String end, String values) {
		return new Text(code + "|K|" + vhash + "|" + start + "|" + end + "|0|" + values);
	}

	/** A delta row as DeltaMapper hands it on: op|keyhash|vhash|date||seq|values. */
	static Text delta(String op, String vhash, String date, String seq, String values) {
		return new Text(op + "|K|" + vhash + "|" + date + "||" + seq + "|" + values);
	}

	long counter(String name) {
		return counters.findCounter(Run.COUNTER_GROUP, name).getValue();
	}

	@Test
	public void historyClosesChangedAndDeletedVersions() throws Exception {
		reducer.reduceChanges(new Text("K"), List.of(
				base("X", "H0", "2025-01-01", "2026-01-01", "old"),
				base("V", "H1", "2026-01-01", "2999-12-31", "one"),
				delta("U", "H1", "2026-01-15", "1", "one"),
				delta("U", "H9", "2025-12-01", "2", "stale"),
				delta("U", "H2", "2026-02-01", "3", "two"),
				delta("D", "H2", "2026-02-10", "4", "two"),
				delta("I", "H3", "2026-02-20", "5", "three")), context);
		// The expected output shows that the X base passes through unchanged, the H2 update closes
		// H1 at its own date of 2026-02-01, the delete closes H2 at 2026-02-10, and the H3 insert
		// stays open. Neither the repeated H1 update nor the H9 update dated before the open start
		// appears; one of them is counted as a duplicate and one as old.
		assertEquals(List.of(
				"old|K|H0|X|2025-01-01|2026-01-01",
				"one|K|H1|X|2026-01-01|2026-02-01",
				"two|K|H2|X|2026-02-01|2026-02-10",
				"three|K|H3|V|2026-02-20|" + Run.OPEN_DATE_DEFAULT), out);
		assertEquals(1, counter("OutputRecsDup"));
		assertEquals(1, counter("OutputRecsOld"));
	}

	@Test
	public void flatHistoryClosesRowsMissingFromTheDelta() throws Exception {
		reducer.reduceLatest(new Text("K"), List.of(
				base("x", "H1", "2026-01-01", "2999-12-31", "kept"),
				delta("U", "H1", "2026-02-01", "1", "kept")), context);
		// The second call reuses the reducer with only a base row and no delta, so that version
		// comes out with code X and an end date equal to run_date.
		reducer.reduceLatest(new Text("K"), List.of(
				base("x", "H2", "2026-01-01", "2999-12-31", "gone")), context);
		assertEquals(List.of(
				"kept|K|H1|V|2026-01-01|" + Run.OPEN_DATE_DEFAULT,
				"gone|K|H2|X|2026-01-01|2026-03-01"), out);
	}
}
