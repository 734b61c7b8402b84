/*
 * Checks the comparators on keys of the form keyhash|seq|code. Sorting goes by key hash, then by
 * sequence as a number, then puts X before V. Grouping and partitioning look at the key hash
 * alone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.io.Text;
import org.junit.Test;

public class ComparatorTest {

	@Test
	public void sortOrdersByKeyThenNumericSequenceWithOpenVersionsLast() {
		SortComparator sort = new SortComparator();
		assertTrue(sort.compare(new Text("A|99|I"), new Text("B|1|I")) < 0);
		// "10" sorts after "9", so the sequence compares as a number, not as text.
		assertTrue(sort.compare(new Text("A|10|U"), new Text("A|9|U")) > 0);
		assertTrue(sort.compare(new Text("A|0|X"), new Text("A|0|V")) < 0);
		assertTrue(sort.compare(new Text("A|0|V"), new Text("A|0|X")) > 0);
	}

	@Test
	public void groupingAndPartitioningUseTheKeyHashAlone() {
		GroupComparator group = new GroupComparator();
		assertEquals(0, group.compare(new Text("A|1|I"), new Text("A|9|U")));
		assertTrue(group.compare(new Text("A|1|I"), new Text("B|1|I")) < 0);
		KeyHashPartitioner partitioner = new KeyHashPartitioner();
		// For every key, two keys that differ only in sequence and code must land in the same one
		// of 7 partitions.
		for (int n = 2; n < 50; n++) {
			assertEquals(partitioner.getPartition(new Text("K" + n + "|1|I"), null, 7),
					partitioner.getPartition(new Text("K" + n + "|77|V"), null, 7));
		}
	}
}
