/*
 * Turns grouped text records into Parquet rows. setup reads the mode and run date from the job
 * configuration and builds a group factory from the write schema. reduce picks a ChangeReducer
 * strategy by mode letter and passes this reducer as its sink. write splits a record, converts
 * each field to its column's primitive type and emits the row, so it needs setup to have run
 * first.
 */
package unnamed;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.parquet.example.data.simple.SimpleGroup;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.example.GroupWriteSupport;
import org.apache.parquet.hadoop.util.ContextUtil;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

public class ParquetReducer extends Reducer<Text, Text, Void, SimpleGroup> implements TextSink {
	String runDate = "1970-01-01 00:00:00";
	String dateFormat = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Kept from setup so that write, which ChangeReducer calls through TextSink without a context
	 * argument, can still emit output.
	 */
	Reducer.Context context;
	String mode;
	
	public void setup(Context context) {
		Configuration conf = context.getConfiguration();
		mode = conf.get(Run.CONF_MODE);
		runDate = conf.get(Run.CONF_RUN_DATE);
		groupFactory = new SimpleGroupFactory(GroupWriteSupport.getSchema(ContextUtil.getConfiguration(context)));
		this.context = context;
	}

	@Override
	protected void reduce(Text pk, Iterable<Text> values, Context context) throws IOException, InterruptedException {
		// Mode letters are matched ignoring case; a null or unrecognised mode falls through to
		// reduceLatestByKey.
		boolean modeh = (mode != null && mode.toUpperCase().equals("H"));
		boolean modef = (mode != null && mode.toUpperCase().equals("F"));
		boolean modeg = (mode != null && mode.toUpperCase().equals("G"));
		
		// A fresh ChangeReducer per key, writing every output record back through this reducer's
		// write.
		ChangeReducer cr = new ChangeReducer(this);
		
		if (modeh)
			cr.reduceChanges(pk, values, context);
		else if (modef)
			cr.reduceLatest(pk, values, context);
		else if (modeg)
			cr.reduceLatestByKeyNoVersion(pk, values, context);
		else
			cr.reduceLatestByKey(pk, values, context);
	}

	private SimpleGroupFactory groupFactory;
	@Override
	public void write(Text record) throws IOException, InterruptedException {
		String[] vals = Run.splitRecord(record.toString());
		SimpleGroup group = (SimpleGroup) groupFactory.newGroup();
		GroupType type = group.getType();
		for (int i = 0; i < vals.length; i++) {
			// More values than schema columns fails the whole record; fewer values leave the
			// trailing columns unset.
			if (type.getFieldCount() <= i)
				throw new RuntimeException("Error(RDP070): Error getting type for column " + i + " when def has only " + type.getFieldCount() + " entries");
			Type fldType = type.getType(i);
			PrimitiveType.PrimitiveTypeName typeName = fldType.asPrimitiveType().getPrimitiveTypeName();
			// empty values are left unset
			if( vals[i].length() == 0)
				continue;
			// Conversion follows the column's primitive type; BOOLEAN yields true only for "true"
			// in any case, so "1" becomes false.
			switch(typeName){
			case DOUBLE:
				group.add(fldType.getName(), Double.parseDouble(vals[i]));
				break;
			case FLOAT:
				group.add(fldType.getName(), Float.parseFloat(vals[i]));
				break;
			case BOOLEAN:
				group.add(fldType.getName(), Boolean.parseBoolean(vals[i]));
				break;
			case INT32:
				try {
					group.add(fldType.getName(), Integer.parseInt(vals[i]));
				}
				catch (Exception e) { 
					throw new RuntimeException("Error(RDP093): Unable to parse int <" + vals[i] + ">, index " + i + " of type " + typeName + " in <" + record + ">", e);
				}
				break;
			case INT64:
				// Timestamp columns hold epoch milliseconds from Run.parseTimestamp rather than a
				// number parsed from the text.
				if (fldType.getOriginalType() == OriginalType.TIMESTAMP_MILLIS) {
					try {
						group.add(fldType.getName(), Run.parseTimestamp(vals[i]).getTime());
					}
					catch(Exception e) { 
						throw new RuntimeException("Error(RDP104): Unable to parse timestamp <" + vals[i] + ">, index " + i + " of type " + typeName + " in <" + record + ">", e);
					}
				}
				else {
					try {
						long lval = 0;
						// Parses as a long first, then as a decimal truncated toward zero, so
						// "12.9" becomes 12; other text falls back to a timestamp below.
						try {
							lval = Long.parseLong(vals[i]);
						}
						catch(NumberFormatException e1) { 
							lval = Double.valueOf(vals[i]).longValue();
						}
						group.add(fldType.getName(), lval);
					}
					catch (Exception e1) { 
						// Text that is neither a long nor a decimal is tried as a timestamp; if
						// that also fails, the error carries the numeric parse exception.
						try {
							group.add(fldType.getName(), Run.parseTimestamp(vals[i]).getTime());
						}
						catch(Exception e2) { 
							throw new RuntimeException("Error(RDP121): Unable to parse long or date <" + vals[i] + ">, index " + i + " of type " + typeName + " in <" + record + ">", e1);
						}
					}
				}
				break;
			default:
				// Any other type, such as BINARY, stores the text unchanged.
				group.add(fldType.getName(), vals[i]);
				break;
			}
		}
		// The key is null because the output key type is Void; only the group is written.
		context.write(null, group);
	}
}
