/*
 * Turns each ORC row into one '|'-separated text line keyed by the input key's string form. Setup
 * parses the table type string from the configuration into typeInfo, and it must run before map,
 * because formatRow builds the struct inspector from that field. Map casts the raw key and value
 * and delegates to formatRow. A failing row is logged and rethrown, which fails the task.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hive.ql.io.orc.OrcStruct;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * OrcRowMapper
 */
public class OrcRowMapper extends Mapper {
	/**
	 * Never assigned or read within this class.
	 */
	FileSystem fs;
	TypeInfo typeInfo;
	ObjectInspector objectInspector;

	protected void formatRow(NullWritable key, OrcStruct value, org.apache.hadoop.mapreduce.Mapper.Context context) {
		try {
			// The inspector is rebuilt from typeInfo for every row and then stored in the shared
			// field.
			objectInspector = OrcStruct.createObjectInspector(typeInfo);
			StructObjectInspector soi = (StructObjectInspector) objectInspector;
			List result = soi.getStructFieldsDataAsList(value);
			StringBuffer outs = new StringBuffer();
			boolean firstFlag = true;
			// The row may carry more values than the type declares. The loop below stops once this
			// many fields have been written.
			int numberOfColumns = soi.getAllStructFieldRefs().size();
			int colNum = 0;
			for (Object element : result) {
				if (!firstFlag) {
					outs.append('|');
				}

				// A null field adds nothing, so only the delimiters show its place. Values
				// (1,null,"x") become "1||x".
				if (element != null) {
					outs.append(element.toString());
				}

				firstFlag = false;
				colNum++;
				if (colNum >= numberOfColumns) {
					break;
				}
			}

			// The key written is the input key's toString, not a field of the row.
			context.write(new Text(key.toString()), new Text(outs.toString()));
		} catch (Exception ex) {
			System.err.println("Error(MO46): Error " + ex);
			System.err.println("Error(MO46): Error processing <" + value + ">");
			// The cause is kept on the thrown exception so the task failure shows the original
			// error.
			throw new RuntimeException("Error(MO46): Error " + ex + " processing <" + value + ">", ex);
		}
	}

	@Override
	protected void setup(org.apache.hadoop.mapreduce.Mapper.Context context) throws IOException, InterruptedException {
		// The type string is stored under Run.CONF_TAB_STRUCT by the job drivers when -t is given.
		typeInfo = TypeInfoUtils.getTypeInfoFromTypeString(context.getConfiguration().get(Run.CONF_TAB_STRUCT));

		super.setup(context);
	}

	protected void map(Object key, Object value, org.apache.hadoop.mapreduce.Mapper.Context context) {
		formatRow((NullWritable) key, (OrcStruct) value, context);
	}
}
