/*
 * Tags each raw input line with an MD5 hash of its key columns and another of all its value
 * columns, and emits it keyed by keyhash|seq|op. The value is op|keyhash|vhash|date||seq|values,
 * the layout ChangeReducer reads, with the end-date slot left empty. When the source-date setting
 * is Y in any letter case, the date is taken from the line itself and lines before the cutoff are
 * dropped; otherwise the run date is used. Key column settings are parsed once, on the first map
 * call, and cached in the mapper's fields.
 */
package unnamed;

import java.security.MessageDigest;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * Identify and tag delta records. Transform input records to calculate key hash and metadata.
 * 
 */
public class DeltaMapper extends Mapper<Object, Text, Text, Text>{

	int[] keyIndexes = null;
	char[] keyTypes;
	
	@Override
	protected void map(Object key, Text value, Context context) {
		try {
			loadKeyConfig(context);

			Configuration conf = context.getConfiguration();
			String src_date = conf.get(Run.CONF_SRC_DATE);
			boolean is_values_date = (src_date != null && src_date.toUpperCase().equals("Y"));

			String cutoff_date = conf.get(Run.CONF_CUTOFF_DATE);
			
			String rec = value.toString();
			String[] fields = Run.splitRecord(rec);
			String op = Run.getField(fields, 0);
			String seq = Run.getField(fields, -1);
			String rec_date;
			if (is_values_date) {
	    		rec_date = Run.getField(fields, -2);
	    		// Dates compare as strings; lines before the cutoff are counted and dropped before
	    		// any hashing.
	    		if (cutoff_date != null && rec_date.compareTo(cutoff_date) < 0) {
	    			context.getCounter(Run.COUNTER_GROUP, "OutputRecsCutoff").increment(1);
	    			return;
	    		}
	    	}
	    	else {
	    		rec_date = conf.get(Run.CONF_RUN_DATE);
	    	}
	    	String[] values = Run.slice(fields, 0, 1, is_values_date ? -2 : -1, -1);
	    	String keyStr = "";
	    	for (int i = 0; i < keyIndexes.length; i++) {
	    		if (i > 0) keyStr += "|";
	    		keyStr += values[keyIndexes[i]];
	    	}
	    	String keyhash = md5Hex(keyStr);
	    	String vhash = md5Hex(Run.join(values));
			
			context.getCounter(Run.COUNTER_GROUP, "DeltaRecs").increment(1);
			context.getCounter(Run.COUNTER_GROUP, "DeltaRecs" + op).increment(1);
			context.getCounter(Run.COUNTER_GROUP, "DeltaBytes").increment(rec.length());
			
			context.write(
					new Text(keyhash + '|' + seq + '|' + op),
					new Text(op + '|' + keyhash + '|' + vhash + '|' + rec_date + '|' + '|' + seq + '|' + Run.join(values))
				);
		}
		catch(Exception e) {
			System.err.println("Error(MD102): Error " + e);
			System.err.println("Error(MD102): Error processing <" + value + ">");
			throw new RuntimeException("Error(MD102): Error " + e + " processing <" + value + ">", e);
		}
	}

	static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
	 
	private String md5Hex (String str) {
		try {
			MessageDigest referenceMessageDigest = MessageDigest.getInstance("MD5");
			referenceMessageDigest.update(str.getBytes("UTF-8"));
			byte[] referenceHash = referenceMessageDigest.digest();
			StringBuilder result = new StringBuilder(referenceHash.length * 2);
			for (byte b : referenceHash) {
				// Masking keeps each index between 0 and 15 despite the byte's sign; byte 0xA5
				// becomes A then 5, so a digest gives 32 uppercase hex characters.
				result.append(HEX_CHARS[(b & 0xf0) >> 4]);
				result.append(HEX_CHARS[(b & 0xf)]);
			}
			return result.toString();
		}
		catch(Exception ex) {
			return null;
		}
	}
	
	private void loadKeyConfig(Context context) {
		if (keyIndexes != null) return;
		
		String keys = context.getConfiguration().get(Run.CONF_PKEY);
		
		String[] keyArr = keys.split(",");
		keyIndexes = new int[keyArr.length];
		keyTypes = new char[keyArr.length];
		
		for (int i = 0; i < keyArr.length; i++) {
			String[] keyDesc = keyArr[i].split(":");
			// Settings are one-based index:type pairs, so "1:s,3:n" gives keyIndexes {0,2} and
			// keyTypes {s,n}; a pair without a colon throws.
			keyIndexes[i] = Integer.parseInt(keyDesc[0]) - 1;
			keyTypes[i] = keyDesc[1].charAt(0);
		}
	}

}
