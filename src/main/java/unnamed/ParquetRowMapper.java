/*
 * Turns each Parquet record (an example Group) into one '|'-separated text line. Map casts the raw
 * key and value and delegates to formatGroup. That method walks the record's own schema fields in
 * order and renders the first value of each by its primitive type. Timestamps are formatted in UTC
 * with a millisecond pattern. Failures are logged and rethrown as RuntimeException.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.NanoTime;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;
import org.apache.parquet.schema.Type;

/**
 * ParquetRowMapper
 */
public class ParquetRowMapper extends Mapper {
	String timestampPattern = "yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * One SimpleDateFormat is shared by every row of this mapper instance. It is not thread-safe,
	 * so it is only used by this mapper's single calling thread.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat(timestampPattern);

	protected void formatGroup(NullWritable key, Group value, org.apache.hadoop.mapreduce.Mapper.Context context) {
		try {
			
			GroupType type = value.getType();
			StringBuffer outs = new StringBuffer();
			boolean firstFlag = true;
			int colNum = 0;
			int numberOfColumns = type.getFieldCount();

			// UTC is set before any formatting, so timestamps do not depend on the task's default
			// time zone.
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			List<Type> columnsTypeList = type.getFields();
			for (Type elementType : columnsTypeList) {
				if (!firstFlag)
					outs.append('|');

				// A nested group field is not primitive, so this call throws. The outer catch then
				// rethrows it with the record attached.
				PrimitiveType primitiveType = elementType.asPrimitiveType();
				PrimitiveTypeName primitiveTypeName = primitiveType.getPrimitiveTypeName();

				// A field with no value (an absent optional) appends nothing, leaving an empty
				// slot between delimiters. Only repetition index 0 is ever read, so extra values
				// of a repeated field are dropped.
				if( value.getFieldRepetitionCount(elementType.getName()) > 0 ) {
					switch (primitiveTypeName) {
					case INT64:
						// Epoch milliseconds are formatted directly. A value of 0 gives
						// "1970-01-01 00:00:00.000".
						if (elementType.getOriginalType() == OriginalType.TIMESTAMP_MILLIS) {
							try {
								long epochMilli = value.getLong(elementType.getName(), 0);
								Date d = new Date(epochMilli);
								outs.append(dateFormat.format(d));
							} catch (Exception e) {						
								throw new RuntimeException("Unable to parse timestamp", e);
							}
						}
						 else
							 outs.append(value.getLong(elementType.getName(), 0));
						break;
					case INT32:
						outs.append(value.getInteger(elementType.getName(), 0));
						break;
					case FLOAT:
						outs.append(value.getFloat(elementType.getName(), 0));
						break;
					case DOUBLE:
						outs.append(value.getDouble(elementType.getName(), 0));
						break;
					case BOOLEAN:
						outs.append(value.getBoolean(elementType.getName(), 0));
						break;
					case INT96:
						// A Julian day and the nanoseconds into it; day 2440588 is 1970-01-01.
						NanoTime nanoTime = NanoTime.fromBinary(value.getInt96(elementType.getName(), 0));
						// Day 2440589 with 3,600,000,000,000 nanos gives 1*86400000 + 3600000 =
						// 90000000 ms, shown as "1970-01-02 01:00:00.000". Integer division drops
						// sub-millisecond nanos.
						outs.append(dateFormat.format(new Date((nanoTime.getJulianDay() - 2440588L) * 86400000L
								+ nanoTime.getTimeOfDayNanos() / 1000000L)));
						break;
					default:
						// All other primitive types, such as binary and fixed-length arrays, are
						// read as strings.
						outs.append(value.getString(elementType.getName(), 0));
						break;
					}
				}
				firstFlag = false;
				colNum++;
				if (colNum >= numberOfColumns) {
					break;
				}
			}

			context.write(
					key == null ? new Text() : new Text(key.toString()),
					new Text(outs.toString()));
		} catch (Exception ex) {
			System.err.println("Error(MP46): Error " + ex);
			System.err.println("Error(MP46): Error processing <" + value + ">");
			throw new RuntimeException("Error(MP46): Error " + ex + " processing <" + value + ">", ex);
		}
	}

	@Override
	protected void map(Object key, Object value, org.apache.hadoop.mapreduce.Mapper.Context context) {
		formatGroup((NullWritable) key, (Group) value, context);
	}
}
