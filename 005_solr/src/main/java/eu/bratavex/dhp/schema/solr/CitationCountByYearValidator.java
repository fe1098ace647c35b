package eu.bratavex.dhp.schema.solr;

import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 🔒 Validatore di radice per citationCountByYear.
 * <p>
 * Applica invarianti strutturali al set completo di citationCountByYear in Result:
 * - Anni validati nel range (MIN_YEAR, currentYear)
 * - Counts >= 0
 * - Sorted ascending by year
 * - No duplicate years
 * - Aggregazione duplicati con somma
 * </p>
 */
public class CitationCountByYearValidator {

    private static final int MIN_YEAR = 1900;
    /**
     * This is fixed once at class initialization, so the upper bound stays at that year for as
     * long as the class is loaded.
     */
    private static final int MAX_YEAR = getCurrentYear();

    /**
     * Ottiene l'anno corrente dal clock di sistema.
     */
    private static int getCurrentYear() {
        // This uses the system default time zone.
        return LocalDate.now().getYear();
    }

    /**
     * Canonicalizza una lista di citationCountByYear:
     * - Valida anni e conteggi
     * - Aggrega duplicati (somma conteggi)
     * - Ordina ascending per anno
     * - Rimuove elementi invalidi/null
     *
     * @param raw lista grezza (può essere null)
     * @return lista valida, sortata, canonica (mai null)
     */
    public static List<CitationCountByYear> canonicalize(List<CitationCountByYear> raw) {
        if (raw == null || raw.isEmpty()) {
            // The empty list is immutable, so callers must not add to it.
            return Collections.emptyList();
        }

        // Accumula per anno (aggregazione duplicati)
        Map<Integer, Integer> yearToCount = new HashMap<>();

        // Entries that are null, or have an invalid year or count, are skipped whole and never add
        // to a year's sum.
        for (CitationCountByYear entry : raw) {
            if (entry == null) {
                continue;
            }

            Integer year = entry.getYear();
            Integer count = entry.getCount();

            // Valida anno
            if (!isValidYear(year)) {
                // Salta elemento
                continue;
            }

            // Valida count
            if (!isValidCount(count)) {
                // Salta elemento
                continue;
            }

            // Aggrega (somma se duplicato)
            yearToCount.merge(year, count, Integer::sum);
        }

        // Costruisci lista finale: canonica (anno-esatto, ascending)
        // For example, (2020,3), (2020,5), (2019,1) gives [(2019,1), (2020,8)].
        return yearToCount.entrySet().stream()
            .map(e -> CitationCountByYear.newInstance(e.getKey(), e.getValue()))
            .sorted((a, b) -> Integer.compare(a.getYear(), b.getYear()))
            .collect(Collectors.toList());
    }

    /**
     * Valida un singolo anno nel range accettato.
     *
     * @param year anno da validare
     * @return true se valido
     */
    public static boolean isValidYear(Integer year) {
        // Both bounds are inclusive: 1900 and the current year pass, while later years and null
        // fail.
        return year != null && year >= MIN_YEAR && year <= MAX_YEAR;
    }

    /**
     * Valida un conteggio di citazioni.
     *
     * @param count conteggio da validare
     * @return true se >= 0
     */
    public static boolean isValidCount(Integer count) {
        // Zero is valid. Only null and negative counts are rejected.
        return count != null && count >= 0;
    }

    /**
     * Verifica se una lista di CitationCountByYear è canonica.
     *
     * @param list lista da verificare
     * @return true se sorted, senza duplicati, anni validi, counts validi
     */
    public static boolean isCanonical(List<CitationCountByYear> list) {
        if (list == null || list.isEmpty()) {
            // This matches canonicalize, which returns an empty list for null or empty input.
            return true; // Null/empty è canonico
        }

        Set<Integer> years = new HashSet<>();
        // This starts below any valid year, so the first entry always passes the ordering check.
        int prevYear = Integer.MIN_VALUE;

        for (CitationCountByYear entry : list) {
            if (entry == null) {
                return false;
            }

            Integer year = entry.getYear();
            Integer count = entry.getCount();

            if (!isValidYear(year) || !isValidCount(count)) {
                return false;
            }

            // Check sorted ascending
            if (year <= prevYear) {
                // The strict comparison rejects both descending order and equal adjacent years.
                return false;
            }

            // Check duplicates
            if (years.contains(year)) {
                return false;
            }

            years.add(year);
            prevYear = year;
        }

        return true;
    }

    /**
     * Ritorna il range di anni accettati.
     *
     * @return array [minYear, maxYear]
     */
    public static int[] getAllowedYearRange() {
        // A new array is returned on each call, so changing it does not alter the bounds used by
        // validation.
        return new int[] {MIN_YEAR, MAX_YEAR};
    }
}
