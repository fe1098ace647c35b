/*
 * Derives the row schema of a deduplication model from the configuration's field list and parses
 * JSON records into rows of it. Each field becomes a string column, or an array of strings for a
 * List field, in the order of the list; parse fills its values in that same order, so columns and
 * values line up by position. identityFieldPosition finds the identifier by name in that schema.
 */
package eu.bratavex.pace.model;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import eu.bratavex.pace.config.DedupConfig;
import eu.bratavex.pace.config.FieldDef;
import eu.bratavex.pace.util.SparkCompatUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import scala.Function1;
import scala.collection.JavaConverters;
import scala.runtime.AbstractFunction1;

/** The model of a configuration: the fields a record is read into, one column each. */
public class SparkModel implements Serializable {

  /**
   * With SUPPRESS_EXCEPTIONS a path that finds nothing reads as null instead of throwing, and
   * parse turns that null into a null column.
   */
  private static final Configuration JSON_PATH =
      Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS);

  private final DedupConfig config;

  public SparkModel(final DedupConfig config) {
    this.config = config;
  }

  public String identifierFieldName() {
    return config.getIdentifier();
  }

  public int identityFieldPosition() {
    // StructType.fieldIndex throws IllegalArgumentException when the identifier is not a field of
    // the model.
    return schema().fieldIndex(identifierFieldName());
  }

  public StructType schema() {
    // StructType.add returns a new StructType, hence the reassignment on each field.
    StructType schema = new StructType();
    for (FieldDef field : config.getModel()) {
      schema =
          schema.add(
              field.getName(),
              field.isList() ? DataTypes.createArrayType(DataTypes.StringType) : DataTypes.StringType);
    }
    return schema;
  }

  /** Reads JSON records into rows of the model, each field from its JSON path; null where missing. */
  public Function1<Dataset<String>, Dataset<Row>> parseJsonDataset() {
    final List<FieldDef> fields = config.getModel();
    final StructType schema = schema();
    return new AbstractFunction1<Dataset<String>, Dataset<Row>>() {
      @Override
      public Dataset<Row> apply(final Dataset<String> json) {
        return json.map(
            (MapFunction<String, Row>) record -> parse(fields, record), SparkCompatUtils.encoderFor(schema));
      }
    };
  }

  private static Row parse(final List<FieldDef> fields, final String json) {
    final DocumentContext doc = JsonPath.using(JSON_PATH).parse(json);
    final Object[] values = new Object[fields.size()];
    for (int i = 0; i < values.length; i++) {
      // The value can be a single value, a list (for a path over an array or with a wildcard) or
      // null.
      final Object value = doc.read(fields.get(i).getPath());
      final List<String> found = new ArrayList<>();
      // Null elements are dropped, and any other value becomes its toString, e.g. the number 2019
      // becomes "2019".
      if (value instanceof List) {
        ((List<?>) value).stream().filter(v -> v != null).forEach(v -> found.add(v.toString()));
      } else if (value != null) {
        found.add(value.toString());
      }
      // For ["a", null, "b"] a List field gets ["a", "b"] and a String field only "a"; an empty
      // result gives null in both cases, never an empty array.
      if (fields.get(i).isList()) {
        // Array columns are held as a Scala sequence, the form Comparators.asList reads back.
        values[i] = found.isEmpty() ? null : JavaConverters.asScalaBuffer(found);
      } else {
        values[i] = found.isEmpty() ? null : found.get(0);
      }
    }
    return RowFactory.create(values);
  }
}
