package eu.bratavex.pace.clustering;

import eu.bratavex.pace.tree.Comparators;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

/** The clustering functions, by name: each gives the blocking keys of a field's value. */
public class ClusteringFunctions {
  private ClusteringFunctions() {}

  public static List<String> keys(final String function, final Object value) {
    final List<String> keys = new ArrayList<>();
    switch (function) {
      case "lowercase":
        // the whole value, lower case, without accents and punctuation
        final String normalized = Comparators.normalize(value);
        if (StringUtils.isNotEmpty(normalized)) {
          keys.add(normalized);
        }
        return keys;
      case "surnames":
        // every word longer than an initial of each name of a list, so the surname is among them
        // whether it comes first or last ("smith j", "j smith"): the words Comparators.sameAuthor
        // pairs two names on
        for (String name : Comparators.asList(value)) {
          for (String word : Comparators.words(name)) {
            if (word.length() > 1) {
              keys.add(word);
            }
          }
        }
        return keys;
      default:
        throw new IllegalArgumentException("unknown clustering function: " + function);
    }
  }
}
