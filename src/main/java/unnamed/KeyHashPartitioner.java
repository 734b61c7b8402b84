/*
 * Chooses a reducer by hashing only the first field of the split key, so keys that share that
 * field always reach the same reduce task.
 */
package unnamed;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Partitioner;

public class KeyHashPartitioner extends Partitioner {
	public int partitionFor(Text key, Text value, int numPartitions) {
		int keyHash = Run.splitRecord(key.toString())[0].hashCode();
		// Masking the sign bit keeps the remainder non-negative even when hashCode is negative.
		return (keyHash & Integer.MAX_VALUE) % numPartitions;

	}

	public int getPartition(Object key, Object value, int numPartitions) {
		return partitionFor((Text) key, (Text) value, numPartitions);
	}
}
