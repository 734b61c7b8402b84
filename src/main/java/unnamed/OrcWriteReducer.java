/*
 * Runs each key group through ColumnProjectingReducer and writes every line passed back as an ORC
 * row. setup builds per-column Hive types and an object inspector from the table struct string.
 * write converts field i by the type of struct field i and serializes the list with OrcSerde.
 * Conversion matches OrcRunDateReducer except for timestamps.
 */
package unnamed;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.io.orc.OrcSerde;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.Reducer.Context;

public class OrcWriteReducer extends Reducer<Text, Text, NullWritable, Writable> implements TextSink {
	private final OrcSerde orcSerde = new OrcSerde();
	private Writable row;

	ObjectInspector inspector;
	List<TypeInfo> fieldTypes;

	String datePattern = "yyyy-MM-dd HH:mm:ss";
	SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
	Context context;

	public void setup(Context context) {
		Configuration conf = context.getConfiguration();
		String structStr = conf.get(Run.CONF_TAB_STRUCT);
		TypeInfo typeInfo = TypeInfoUtils.getTypeInfoFromTypeString(structStr);
		fieldTypes = ((StructTypeInfo) typeInfo).getAllStructFieldTypeInfos();
		inspector = TypeInfoUtils.getStandardJavaObjectInspectorFromTypeInfo(typeInfo);
		this.context = context;
	}

	protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
		// Refreshed here so that write, when the projecting reducer calls it, uses the current
		// context.
		this.context = context;
		ColumnProjectingReducer projectingReducer = new ColumnProjectingReducer(this);
		projectingReducer.reduce(key, values, context);
	}

	public void write(Text value) throws IOException, InterruptedException {
		List outList = new ArrayList();

		String[] fields = Run.splitRecord(value.toString());
		for (int i = 0; i < fields.length; i++) {
			TypeInfo type = fieldTypes.get(i);
			// Empty fields give "" for string columns and null otherwise; numeric text that does
			// not parse throws NumberFormatException and fails the task.
			if (fields[i].length() == 0)
				if (type.getTypeName().equals("string"))
					outList.add("");
				else
					outList.add(null);
			else if (type.getTypeName().equals("int"))
				outList.add(new Integer(fields[i]));
			else if (type.getTypeName().equals("float"))
				outList.add(new Float(fields[i]));
			else if (type.getTypeName().equals("double"))
				outList.add(new Double(fields[i]));
			else if (type.getTypeName().equals("bigint"))
				outList.add(new Long(fields[i]));
			else if (type.getTypeName().equals("boolean"))
				outList.add(Boolean.valueOf(fields[i]));
			else if (type.getTypeName().equals("timestamp")) {
				try {
					// Any RuntimeException from parsing, including the NullPointerException raised
					// if parseTimestamp returns null, leaves null in the column instead of failing
					// the task.
					outList.add(new Timestamp(Run.parseTimestamp(fields[i]).getTime()));
				} catch (RuntimeException e) {
					outList.add(null);
				}
			} else
				outList.add(new Text(fields[i]));
		}

		row = orcSerde.serialize(outList, inspector);
		try {
			context.write(NullWritable.get(), row);
		} catch (IOException e) {

			e.printStackTrace();
			throw e;
		} catch (InterruptedException e) {

			e.printStackTrace();
			throw e;
		}
	}
}
