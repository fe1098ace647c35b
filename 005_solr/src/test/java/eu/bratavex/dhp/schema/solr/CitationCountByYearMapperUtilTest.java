/*
 * Checks CitationCountByYearMapperUtil against one mixed list: counts of a repeated year are
 * summed, null entries and entries with a year outside 1900 to the current year or a null or
 * negative count are dropped, and the rest is sorted by year. The tracking variant must give the
 * same list and report the dropped entries in one handler call. validateResult must accept only
 * lists already in that form. All comparisons go through the toString of the list.
 */
package eu.bratavex.dhp.schema.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CitationCountByYearMapperUtilTest {

    /**
     * Read once when the class loads and used as the upper year bound, so the expected strings
     * hold in any year.
     */
    private static final int THIS_YEAR = LocalDate.now().getYear();

    private static CitationCountByYear c(Integer year, Integer count) {
        return CitationCountByYear.newInstance(year, count);
    }

    /**
     * Arrays.asList because List.of rejects null elements; traced, 2020 gets 3+5=8, while the
     * null, 1899, next year with -2 and 2018 with a null count are all dropped.
     */
    private static List<CitationCountByYear> raw() {
        return Arrays.asList(
            c(2020, 3), null, c(2020, 5), c(2019, 1), c(1899, 4), c(THIS_YEAR + 1, -2), c(2018, null), c(1900, 0),
            c(THIS_YEAR, 7));
    }

    @Test
    void populateCitationsSumsDuplicateYearsAndDropsInvalidEntries() {
        assertEquals(
            "[1900=0, 2019=1, 2020=8, " + THIS_YEAR + "=7]",
            CitationCountByYearMapperUtil.populateCitations(raw()).toString());
    }

    @Test
    void populateCitationsWithTrackingCountsTheInvalidEntriesOnce() {
        // Each handler call records its three totals: null entries, bad years, bad counts.
        List<int[]> calls = new ArrayList<>();
        List<CitationCountByYear> canonical = CitationCountByYearMapperUtil
            .populateCitationsWithTracking(raw(), (nulls, years, counts) -> calls.add(new int[] {nulls, years, counts}));

        assertEquals(CitationCountByYearMapperUtil.populateCitations(raw()).toString(), canonical.toString());
        // The handler is called once per list with totals, not once per bad entry.
        assertEquals(1, calls.size());
        // the entry with a bad year and a bad count adds to both
        assertEquals("[1, 2, 2]", Arrays.toString(calls.get(0)));
    }

    @Test
    void populateCitationsWithTrackingEdges() {
        // A handler that throws proves there is no call on null, empty or all-valid input.
        CitationCountByYearMapperUtil.InvalidEntryHandler failing = (n, y, c) -> {
            throw new AssertionError("not expected");
        };
        assertTrue(CitationCountByYearMapperUtil.populateCitationsWithTracking(null, failing).isEmpty());
        assertTrue(CitationCountByYearMapperUtil.populateCitationsWithTracking(List.of(), failing).isEmpty());
        // all valid: the handler is not called
        assertEquals(
            "[2019=1]", CitationCountByYearMapperUtil.populateCitationsWithTracking(List.of(c(2019, 1)), failing).toString());
        // a null handler still canonicalizes
        assertEquals("[2019=1]", CitationCountByYearMapperUtil.populateCitationsWithTracking(raw().subList(3, 5), null).toString());
        assertTrue(CitationCountByYearMapperUtil.populateCitations(null).isEmpty());
    }

    @Test
    void validateResultAcceptsOnlyCanonicalLists() {
        Result result = new Result();
        // A null result and a result with no list both pass.
        assertTrue(CitationCountByYearMapperUtil.validateResult(null));
        assertTrue(CitationCountByYearMapperUtil.validateResult(result));

        result.setCitationCountByYear(List.of(c(1900, 0), c(THIS_YEAR, 2)));
        assertTrue(CitationCountByYearMapperUtil.validateResult(result), "both bounds inclusive, 0 valid");

        result.setCitationCountByYear(List.of(c(2020, 1), c(2019, 1)));
        assertFalse(CitationCountByYearMapperUtil.validateResult(result), "unsorted");
        result.setCitationCountByYear(List.of(c(2019, 1), c(2019, 1)));
        assertFalse(CitationCountByYearMapperUtil.validateResult(result), "repeated year");
        result.setCitationCountByYear(List.of(c(THIS_YEAR + 1, 1)));
        assertFalse(CitationCountByYearMapperUtil.validateResult(result), "future year");
        result.setCitationCountByYear(List.of(c(1899, 1)));
        assertFalse(CitationCountByYearMapperUtil.validateResult(result), "before 1900");
        result.setCitationCountByYear(List.of(c(2019, -1)));
        assertFalse(CitationCountByYearMapperUtil.validateResult(result), "negative count");
        result.setCitationCountByYear(Arrays.asList(c(2019, 1), null));
        assertFalse(CitationCountByYearMapperUtil.validateResult(result), "null entry");
    }
}
