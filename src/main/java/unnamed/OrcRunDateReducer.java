/*
 * Dispatches each key group to ChangeReducer by mode letter and turns every line written back into
 * an ORC row. setup parses the table struct type string into per-column Hive types and a matching
 * object inspector. write splits a line, converts field i by the type name of struct field i, and
 * serializes the list with OrcSerde. Fields must arrive in struct column order, and a line with
 * more fields than the struct has columns fails on the type lookup.
 */
package unnamed;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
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

public class OrcRunDateReducer extends Reducer<Text, Text, NullWritable, Writable> implements TextSink {
	private final OrcSerde orcSerde = new OrcSerde();
	private Writable row;

	ObjectInspector inspector;
	List<TypeInfo> fieldTypes;
	String runDate = "1970-01-01 00:00:00";

	String datePattern = "yyyy-MM-dd HH:mm:ss";
	Context context;
	String mode;

	public void setup(Context context) {
		Configuration conf = context.getConfiguration();
		mode = conf.get(Run.CONF_MODE);
		runDate = conf.get(Run.CONF_RUN_DATE);
		// Define the fields for your row
		String structStr = conf.get(Run.CONF_TAB_STRUCT);
		// Expects a Hive type string such as struct<id:int,name:string>; a non-struct type fails
		// the cast on the next line.
		TypeInfo typeInfo = TypeInfoUtils.getTypeInfoFromTypeString(structStr);
		fieldTypes = ((StructTypeInfo) typeInfo).getAllStructFieldTypeInfos();

		inspector = TypeInfoUtils.getStandardJavaObjectInspectorFromTypeInfo(typeInfo);
		this.context = context;
	}

	protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
		boolean hist = mode != null && mode.toUpperCase().equals("H");
		boolean flatHist = mode != null && mode.toUpperCase().equals("F");
		boolean last = mode != null && mode.toUpperCase().equals("G");

		ChangeReducer changeReducer = new ChangeReducer(this);
		if (hist) {
			changeReducer.reduceChanges(key, values, context);
		} else if (flatHist) {
			changeReducer.reduceLatest(key, values, context);
		} else if (last) {
			changeReducer.reduceLatestByKeyNoVersion(key, values, context);
		} else {
			changeReducer.reduceLatestByKey(key, values, context);
		}
	}

	public void write(Text value) throws IOException, InterruptedException {
		List outList = new ArrayList();

		String[] fields = Run.splitRecord(value.toString());
		for (int i = 0; i < fields.length; i++) {
			// The type name picks the conversion; names with no branch, string among them, fall
			// through to a Text holding the raw field.
			TypeInfo type = fieldTypes.get(i);
			// An empty field becomes "" in string columns and null in every other type, so empty
			// numbers and timestamps never reach a parser.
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
				// Timestamps that parse to null or throw are stored as null instead of failing the
				// row; numeric branches have no such guard, so "abc" in an int column throws
				// NumberFormatException.
				try {
					Date date = Run.parseTimestamp(fields[i]);
					if (date == null)
						outList.add(null);
					else
						outList.add(new Timestamp(date.getTime()));
				} catch (Exception e) {
					outList.add(null);
				}
			} else
				outList.add(new Text(fields[i]));
		}

		// OrcSerde pairs the per-column list with the inspector built in setup to form the
		// writable ORC row.
		row = orcSerde.serialize(outList, inspector);
		try {
			context.write(NullWritable.get(), row);
		} catch (IOException e) {

			// The failure is printed and then rethrown unchanged, so the task still fails.
			e.printStackTrace();
			throw e;
		} catch (InterruptedException e) {

			e.printStackTrace();
			throw e;
		}
	}
}
