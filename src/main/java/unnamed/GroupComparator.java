/*
 * Groups keys by their first split field alone, so keys that differ only in later fields reach one
 * reduce call together.
 */
package unnamed;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;

/**
 * GroupComparator
 */
public class GroupComparator extends WritableComparator {

	protected GroupComparator() {
		// The true flag makes the comparator create Text instances and deserialize both keys
		// before compare is called.
		super(Text.class, true);
	}
	
	@Override
	public int compare(WritableComparable a, WritableComparable b)  {
		final String a_str = a.toString();
		final String b_str = b.toString();
		
		String a_elems[] = Run.splitRecord(a_str);
		String b_elems[] = Run.splitRecord(b_str);
		
		return a_elems[0].compareTo(b_elems[0]);
	}
}
