/*
 * Orders keys by three split fields in turn. The first field is compared as a string, then the
 * second numerically as a long, then by whether the third field starts with 'V', which sorts after
 * any other letter.
 */
package unnamed;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;

/**
 * SortComparator
 */
public class SortComparator extends WritableComparator {

	protected SortComparator() {
		super(Text.class, true);
	}
	
	@Override
	public int compare(WritableComparable a, WritableComparable b)  {
		final String a_str = a.toString();
		final String b_str = b.toString();
		
		String a_elems[] = Run.splitRecord(a_str);
		String b_elems[] = Run.splitRecord(b_str);
		
		int res = a_elems[0].compareTo(b_elems[0]);
		if (res == 0) {
			// The second field must parse as a long, or NumberFormatException stops the sort.
			final long seq_a = Long.parseLong(a_elems[1]);
			final long seq_b = Long.parseLong(b_elems[1]);
			if (seq_a != seq_b) {
				res = seq_a > seq_b ? 1 : -1;
			}
			else {
				// Fields (k,5,V) against (k,5,D) compare true against false, giving 1, so the 'V'
				// key sorts later. An empty third field makes charAt throw.
				res = Boolean.compare(a_elems[2].charAt(0) == 'V', b_elems[2].charAt(0) == 'V');
			}
		}
		return res;		
	}
}
