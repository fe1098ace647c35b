package eu.bratavex.pace.util;

import org.apache.spark.sql.Encoder;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;

public class SparkCompatUtils {
  private SparkCompatUtils() {}

  /** The encoder of the rows of the given schema. */
  public static Encoder<Row> encoderFor(final StructType schema) {
    return Encoders.row(schema);
  }
}
