/*
 * Converts each Parquet Group into one pipe-delimited line, with one slot per schema field in
 * schema order, and passes it to RecordMapper.emitRecord. Each value is rendered by its primitive
 * type, and millisecond and INT96 timestamps are formatted as yyyy-MM-dd HH:mm:ss in UTC. A field
 * with no value leaves its slot empty, and only the first value of a repeated field is read.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.NanoTime;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;
import org.apache.parquet.schema.Type;

/**
 * Convert Parquet groups to pipe-delimited records.
 *
 */
public class ParquetGroupMapper extends Mapper{

	String dateFormatPattern = "yyyy-MM-dd HH:mm:ss";
	 
	/**
	 * There is one formatter per mapper instance, and its time zone is set to UTC at the start of
	 * each row.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
	
	protected void writeGroupRow(NullWritable key, Group value, Context context) {
		try {
			GroupType schema = value.getType();
        	StringBuffer sb = new StringBuffer();
        	boolean isFirst = true;
        	int colCount = 0;
        	int colsRead = 0;
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
               
			for (Type field : schema.getFields()) {
        		if (!isFirst) sb.append('|'); else isFirst = false;
        		colsRead++;
        		colCount = schema.getFieldCount();
        		// asPrimitiveType throws for a nested group field, so only flat schemas convert.
        		PrimitiveType primitiveType = field.asPrimitiveType();
                PrimitiveTypeName fieldType = primitiveType.getPrimitiveTypeName();
        		if(value.getFieldRepetitionCount(field.getName()) > 0) {
	           		switch (fieldType) {
				        case INT64: {
				        	if (field.getOriginalType() == OriginalType.TIMESTAMP_MILLIS) {
	                			try {
		                	    	// The stored long is taken as milliseconds since the epoch.
		                	    	long epochMilli = value.getLong(field.getName(), 0);
		                	    	Date date = new Date(epochMilli);
		                	    	sb.append(dateFormat.format(date));
		                		} catch (Exception e) {
		                			e.printStackTrace();
		                			throw new RuntimeException("Unable to parse timestamp", e);
		                		}
					        }
					        else {
						        // Plain INT64 values, including other logical types, print as
						        // decimal digits.
						        sb.append(value.getLong(field.getName(), 0));
					        }        	    	
					        break;
				        }
				        case INT32: {
				        	sb.append(value.getInteger(field.getName(), 0));
				        	break;
				        }
				        case FLOAT: {
				        	sb.append(value.getFloat(field.getName(), 0));
				        	break;
				        }
				        case DOUBLE: {
				        	sb.append(value.getDouble(field.getName(), 0));
				        	break;
				        }
				        case BOOLEAN: {
				        	sb.append(value.getBoolean(field.getName(), 0));
				        	break;
				        }
				        case INT96: {
				        	// A Julian day and the nanoseconds into it, rendered in UTC; day 2440588 is
				        	// 1970-01-01.
				        	NanoTime nanoTime = NanoTime.fromBinary(value.getInt96(field.getName(), 0));
				        	// Example: day 2440589 with 3,600,000,000,000 nanoseconds gives
				        	// 86,400,000 + 3,600,000 ms, formatted as 1970-01-02 01:00:00.
				        	sb.append(dateFormat.format(new Date((nanoTime.getJulianDay() - 2440588L) * 86400000L
				        			+ nanoTime.getTimeOfDayNanos() / 1000000L)));
				        	break;
				        }
				        // Remaining types, such as binary, are read with getString.
				        default: sb.append(value.getString(field.getName(), 0));
		            }
        		}
        		if (colsRead >= colCount) break;
        	}
		
			RecordMapper recordMapper = new RecordMapper();
			recordMapper.emitRecord(context, sb.toString());
		}
		catch(Exception e) {
			System.err.println("Error(MTP46): Error " + e);
			System.err.println("Error(MTP46): Error processing <" + value + ">");
			throw new RuntimeException("Error(MTP46): Error " + e + " processing <" + value + ">", e);
		}		
	}

	@Override
	protected void map(Object key, Object value, Context context) {
		// The cast happens outside writeGroupRow's try, so a non-Group value fails with an
		// unwrapped ClassCastException.
		writeGroupRow((NullWritable)key, (Group)value, context);
	}
	
	
}
