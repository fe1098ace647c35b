package eu.bratavex.pace.tree;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.similarity.LevenshteinDistance;
import scala.collection.JavaConverters;
import scala.collection.Seq;

/**
 * The comparators of the decision tree, by name: each scores two values from 0 to 1, or -1 when
 * either value is missing.
 */
public class Comparators {
  private Comparators() {}

  private static final Pattern YEAR = Pattern.compile("\\d{4}");

  public static double compare(final String comparator, final Object a, final Object b) {
    switch (comparator) {
      case "levenshteinSimilarity":
        return levenshteinSimilarity(normalize(a), normalize(b));
      case "exactMatch":
        return sameOrMissing(normalize(a), normalize(b));
      case "yearMatch":
        return sameOrMissing(year(a), year(b));
      case "authorsMatch":
        return authorsMatch(asList(a), asList(b));
      default:
        throw new IllegalArgumentException("unknown comparator: " + comparator);
    }
  }

  /** Lower case, without accents and punctuation, single spaced; null for a missing value. */
  public static String normalize(final Object value) {
    if (value == null) {
      return null;
    }
    return Normalizer.normalize(value.toString(), Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "")
        .toLowerCase(Locale.ROOT)
        .replaceAll("[^\\p{L}\\p{N}]+", " ")
        .trim();
  }

  /** The strings of a list value: a Java list, or a Scala sequence as Spark's rows hold them. */
  @SuppressWarnings("unchecked")
  public static List<String> asList(final Object value) {
    if (value instanceof Seq) {
      return new ArrayList<>(JavaConverters.seqAsJavaList((Seq<String>) value));
    }
    return value == null ? new ArrayList<>() : new ArrayList<>((List<String>) value);
  }

  private static boolean missing(final String a, final String b) {
    return StringUtils.isEmpty(a) || StringUtils.isEmpty(b);
  }

  private static double sameOrMissing(final String a, final String b) {
    return missing(a, b) ? -1 : a.equals(b) ? 1 : 0;
  }

  private static double levenshteinSimilarity(final String a, final String b) {
    if (missing(a, b)) {
      return -1;
    }
    return 1.0 - (double) LevenshteinDistance.getDefaultInstance().apply(a, b) / Math.max(a.length(), b.length());
  }

  private static String year(final Object value) {
    final Matcher m = YEAR.matcher(value == null ? "" : value.toString());
    return m.find() ? m.group() : null;
  }

  /**
   * The share of the authors paired one to one across the two lists, over the longer list: 1 only
   * when every author of both lists has its pair.
   */
  private static double authorsMatch(final List<String> a, final List<String> b) {
    if (a.isEmpty() || b.isEmpty()) {
      return -1;
    }
    final List<String> unpaired = new ArrayList<>(b);
    int paired = 0;
    for (String author : a) {
      for (String other : unpaired) {
        if (sameAuthor(author, other)) {
          unpaired.remove(other);
          paired++;
          break;
        }
      }
    }
    return (double) paired / Math.max(a.size(), b.size());
  }

  /**
   * Two names are of the same author when they share a word longer than an initial (the surname)
   * and the first of their other words start alike: "smith j" and "john smith".
   */
  static boolean sameAuthor(final String a, final String b) {
    final List<String> one = words(a);
    final List<String> other = words(b);
    for (String word : one) {
      if (word.length() > 1 && other.contains(word)) {
        final List<String> restOne = new ArrayList<>(one);
        final List<String> restOther = new ArrayList<>(other);
        restOne.remove(word);
        restOther.remove(word);
        return restOne.isEmpty()
            || restOther.isEmpty()
            || restOne.get(0).charAt(0) == restOther.get(0).charAt(0);
      }
    }
    return false;
  }

  public static List<String> words(final Object value) {
    final String normalized = normalize(value);
    return StringUtils.isEmpty(normalized) ? new ArrayList<>() : Arrays.asList(normalized.split(" "));
  }
}
