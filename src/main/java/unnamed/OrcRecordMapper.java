/*
 * Converts each ORC row into one pipe-delimited line and passes it to RecordMapper.emitRecord.
 * setup parses the table struct type string from the job configuration into typeInfo, which
 * writeOrcRow needs, so setup must run before any map call.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.io.orc.OrcStruct;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * Convert ORC rows to pipe-delimited records.
 *
 */
public class OrcRecordMapper extends Mapper{
	
	org.apache.hadoop.fs.FileSystem fs;
	org.apache.hadoop.hive.serde2.typeinfo.TypeInfo typeInfo;
	ObjectInspector objectInspector;
	
	protected void writeOrcRow(NullWritable key, OrcStruct value, Context context) {
		try {
			// The inspector is rebuilt from the same typeInfo for every row.
			objectInspector =  OrcStruct.createObjectInspector(typeInfo); 
			StructObjectInspector soi = (StructObjectInspector) objectInspector;
        	List<Object> dtList = soi.getStructFieldsDataAsList(value);
        	StringBuffer sb = new StringBuffer();
        	boolean isFirst = true;
        	int colCount = 0;
        	int colsRead = 0;
			for (Object field : dtList) {
        		if (!isFirst) sb.append('|'); else isFirst = false;
        		colsRead++;
        		colCount = soi.getAllStructFieldRefs().size();
   	    		// A null column leaves its slot empty, so later columns stay in their positions.
   	    		if(field != null) sb.append(field.toString());
   	    		// Stops after as many columns as the struct declares, so extra list entries are
   	    		// ignored.
   	    		if (colsRead >= colCount) break;
        	}
		
			RecordMapper recordMapper = new RecordMapper();
			recordMapper.emitRecord(context, sb.toString());
		}
		catch(Exception e) {
			System.err.println("Error(MTO46): Error " + e);
			System.err.println("Error(MTO46): Error processing <" + value + ">");
			throw new RuntimeException("Error(MTO46): Error " + e + " processing <" + value + ">", e);
		}		
	}

	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		Configuration conf = context.getConfiguration();
		String tab_struct = conf.get(Run.CONF_TAB_STRUCT);
		typeInfo = TypeInfoUtils.getTypeInfoFromTypeString(tab_struct);
		
		super.setup(context);
	}

	@Override
	protected void map(Object key, Object value, Context context) {
		// The casts sit outside writeOrcRow's try, so a wrong input type fails with an unwrapped
		// ClassCastException.
		writeOrcRow((NullWritable)key, (OrcStruct)value, context);
	}
	
	
	
}
