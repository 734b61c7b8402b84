/*
 * Runs each key group through ColumnProjectingReducer and writes every line passed back as a
 * Parquet record. setup builds a group factory from the schema GroupWriteSupport reads from the
 * job configuration, so that schema must be set before the job runs. write fills one group per
 * line, matching field i to schema field i by position and converting it by primitive type.
 */
package unnamed;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.Reducer.Context;
import org.apache.parquet.example.data.simple.SimpleGroup;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.example.GroupWriteSupport;
import org.apache.parquet.hadoop.util.ContextUtil;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

public class ParquetWriteReducer extends Reducer<Text, Text, Void, SimpleGroup> implements TextSink {
	String datePattern = "yyyy-MM-dd HH:mm:ss";
	SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
	String mode;
	Context context;
	private SimpleGroupFactory groupFactory;

	public void setup(Context context) {
		Configuration conf = context.getConfiguration();
		mode = conf.get(Run.CONF_MODE);
		groupFactory = new SimpleGroupFactory(GroupWriteSupport.getSchema(ContextUtil.getConfiguration(context)));
		this.context = context;
	}

	protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
		ColumnProjectingReducer projectingReducer = new ColumnProjectingReducer(this);
		projectingReducer.reduce(key, values, context);
	}

	public void write(Text value) throws IOException, InterruptedException {
		String[] fields = Run.splitRecord(value.toString());
		SimpleGroup group = (SimpleGroup) groupFactory.newGroup();
		GroupType groupType = group.getType();

		for (int i = 0; i < fields.length; i++) {
			// asPrimitiveType throws for a nested group field, so each schema field that receives
			// data must be primitive; a line with more fields than the schema fails on getType.
			Type type = groupType.getType(i);
			PrimitiveType.PrimitiveTypeName typeName = type.asPrimitiveType().getPrimitiveTypeName();
			// Empty fields are not added at all, leaving that field absent from the record instead
			// of holding zero or an empty string.
			if (fields[i].length() > 0)
				switch (typeName) {
				case INT32:
					group.add(type.getName(), Integer.parseInt(fields[i]));
					break;
				case INT64:
					// Timestamp-millis columns store epoch milliseconds; a timestamp that does not
					// parse fails the task with the cause wrapped.
					if (type.getOriginalType() == OriginalType.TIMESTAMP_MILLIS)
						try {
							group.add(type.getName(), Run.parseTimestamp(fields[i]).getTime());
						} catch (Exception e) {
							throw new RuntimeException("Unable to parse timestamp",e);
						}
					else {
						long val = 0;
						try {
							val = Long.parseLong(fields[i]);
						} catch (NumberFormatException e) {
							// Plain INT64 falls back to parsing a double and truncating toward
							// zero, so "12.9" stores 12 and "-3.7" stores -3; text that parses as
							// neither stores 0.
							try {
								val = Double.valueOf(fields[i]).longValue();
							} catch (NumberFormatException e2) {

							}
						}
						group.add(type.getName(), val);
					}
					break;
				case FLOAT:
					group.add(type.getName(), Float.parseFloat(fields[i]));
					break;
				case DOUBLE:
					group.add(type.getName(), Double.parseDouble(fields[i]));
					break;
				case BOOLEAN:
					group.add(type.getName(), Boolean.parseBoolean(fields[i]));
					break;
				default:
					// Remaining primitive types, BINARY among them, receive the raw string.
					group.add(type.getName(), fields[i]);
				}
		}
		// With a Void key, null is the only key that can be written; only the group carries data.
		context.write(null, group);
	}

}
