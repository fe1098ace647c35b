/*
 * Turns rows of the model into blocks of candidate duplicates. Each row is expanded into one keyed
 * row for every blocking key the configured clustering functions draw from their fields, and the
 * keyed rows are then grouped by key. The configuration also builds the SparkModel, whose rows are
 * the input of the function returned here.
 */
package eu.bratavex.pace.model;

import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.collect_list;
import static org.apache.spark.sql.functions.size;

import eu.bratavex.pace.clustering.ClusteringFunctions;
import eu.bratavex.pace.config.ClusteringDef;
import eu.bratavex.pace.config.DedupConfig;
import eu.bratavex.pace.util.SparkCompatUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import scala.Function1;
import scala.runtime.AbstractFunction1;

/** Blocks the records of a model by the clustering functions of a configuration. */
public class SparkDeduper implements Serializable {

  private final DedupConfig config;
  private final SparkModel model;

  public SparkDeduper(final DedupConfig config) {
    this.config = config;
    this.model = new SparkModel(config);
  }

  public SparkModel model() {
    return model;
  }

  /**
   * Groups the rows into blocks, a row for each blocking key shared by two rows or more:
   * "clustering" is "function::key" and "block" the list of the rows having that key.
   */
  public Function1<Dataset<Row>, Dataset<Row>> generateClustersWithCollect() {
    final List<ClusteringDef> clusterings = config.getClustering();
    return new AbstractFunction1<Dataset<Row>, Dataset<Row>>() {
      @Override
      public Dataset<Row> apply(final Dataset<Row> rows) {
        // The whole input row is nested under "row", so a block keeps every model field of its
        // members.
        final StructType keyed =
            new StructType().add("clustering", DataTypes.StringType).add("row", rows.schema());
        return rows.flatMap(
                (FlatMapFunction<Row, Row>)
                    row -> {
                      final List<Row> out = new ArrayList<>();
                      for (ClusteringDef c : clusterings) {
                        // A null or empty field gives no key and so no row; a row without any key
                        // drops out. For example "lowercase" on a title "Deep Learning!" gives the
                        // key "deep learning".
                        for (String key :
                            ClusteringFunctions.keys(c.getName(), row.get(row.fieldIndex(c.getField())))) {
                          // The function name prefix keeps equal keys from different functions in
                          // separate blocks, e.g. "lowercase::deep learning".
                          out.add(RowFactory.create(c.getName() + "::" + key, row));
                        }
                      }
                      return out.iterator();
                    },
                SparkCompatUtils.encoderFor(keyed))
            .groupBy(col("clustering"))
            .agg(collect_list(col("row")).as("block"))
            .where(size(col("block")).gt(1));
      }
    };
  }
}
