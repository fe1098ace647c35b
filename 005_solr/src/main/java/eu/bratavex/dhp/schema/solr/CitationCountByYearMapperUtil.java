package eu.bratavex.dhp.schema.solr;

import java.util.List;

/**
 * Utility per la gestione robusta degli arrays citationCountByYear nella mappatura Result a Solr.
 * Fornisce metodi di costruzione, validazione e canonicalizzazione.
 */
public class CitationCountByYearMapperUtil {

    /**
     * Canonicalizza una lista di citationCountByYear grezze,
     * aggregando i duplicati (sommando i counts) e rimuovendo elementi invalidi.
     * <p>
     * Questo metodo NON esegue tracking: le entry invalide vengono silenziosamente
     * rimosse. Per tracking, usare {@link #populateCitationsWithTracking}.
     * </p>
     *
     * @param rawCitations lista grezza dallo schema (può contenere duplicati, null, invalid)
     * @return lista canonica: anno-esatto (singolo elemento per anno), ordinata crescente, valida
     */
    public static List<CitationCountByYear> populateCitations(List<CitationCountByYear> rawCitations) {
        return CitationCountByYearValidator.canonicalize(rawCitations);
    }

    /**
     * Variante della costruzione con tracking esplicito degli errori.
     * Permette al mapper che chiama di raccogliere statistics e decidere policy (warn/error).
     *
     * @param rawCitations lista grezza dallo schema
     * @param invalidEntryHandler callback per notificare entry invalide (può raccogliere stats, push error)
     * @return lista canonica
     */
    public static List<CitationCountByYear> populateCitationsWithTracking(
            List<CitationCountByYear> rawCitations,
            InvalidEntryHandler invalidEntryHandler) {

        // Null or empty input returns an empty list and never invokes the handler.
        if (rawCitations == null || rawCitations.isEmpty()) {
            return CitationCountByYearValidator.canonicalize(null);
        }

        // Traccia gli errori prima della canonicalizzazione
        int nullCount = 0;
        int invalidYearCount = 0;
        int invalidCountCount = 0;

        // This pass only counts and removes nothing. An entry with both a bad year and a bad count
        // adds to both counters, so the totals can exceed the number of entries dropped.
        for (CitationCountByYear entry : rawCitations) {
            if (entry == null) {
                nullCount++;
                continue;
            }

            Integer year = entry.getYear();
            Integer count = entry.getCount();

            // There is no continue here, so the count check still runs on entries with an invalid
            // year.
            if (!CitationCountByYearValidator.isValidYear(year)) {
                invalidYearCount++;
            }

            if (!CitationCountByYearValidator.isValidCount(count)) {
                invalidCountCount++;
            }
        }

        // Notifica il handler se ci sono errori
        if (invalidEntryHandler != null && (nullCount > 0 || invalidYearCount > 0 || invalidCountCount > 0)) {
            // The handler is called at most once per call, with totals for the whole list. A null
            // handler turns off tracking, but the list is still canonicalized.
            invalidEntryHandler.onInvalidEntries(nullCount, invalidYearCount, invalidCountCount);
        }

        // Canonicalize repeats the validation, so the result equals populateCitations on the same
        // input.
        return CitationCountByYearValidator.canonicalize(rawCitations);
    }

    /**
     * Interface callback per tracking di entry invalide.
     * Permette al mapper di aggregare statistics e applicare policy.
     */
    public interface InvalidEntryHandler {
        /**
         * Chiamato quando ci sono entry invalide nella lista raw.
         *
         * @param nullCount numero di entry null
         * @param invalidYearCount numero di entry con year invalido
         * @param invalidCountCount numero di entry con count negativo
         */
        void onInvalidEntries(int nullCount, int invalidYearCount, int invalidCountCount);
    }

    /**
     * Valida un intero array di citationCountByYear.
     *
     * @param result il result da validare
     * @return true se citationCountByYear è valido (o assente), false altrimenti
     */
    public static boolean validateResult(Result result) {
        if (result == null) {
            return true; // Null result è ok
        }

        List<CitationCountByYear> citations = result.getCitationCountByYear();
        // This only checks and does not canonicalize. A list with repeated or unsorted years fails
        // even when every entry is valid.
        return CitationCountByYearValidator.isCanonical(citations);
    }
}
