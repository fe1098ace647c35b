/*
 * Calls enrichWithOrcidDump directly on a hand-built MatchData, without Spark.
 */
package eu.bratavex.dhp.enrich.orcid

import eu.bratavex.dhp.schema.oaf.Author
import eu.bratavex.dhp.utils.{MatchData, OrcidAuthor}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import java.util

class EnrichWithOrcidDumpTest {

  private def author(fullname: String, rank: Int): Author = {
    val a = new Author()
    a.setFullname(fullname)
    a.setRank(rank)
    a
  }

  @Test
  def matchesFamilyNameFirstAndGivesAnOrcidToOneAuthorOnly(): Unit = {
    val enriched = SparkEnrichGraphWithOrcidAuthors
      .enrichWithOrcidDump()
      .call(
        new MatchData(
          "50|r",
          util.Arrays.asList(author("Whitlow, Marcus", 1), author("Marcus Whitlow", 2), author("Ann Other", 3)),
          util.Arrays.asList(new OrcidAuthor("0000-0001", "Whitlow", "Marcus", null, null))
        )
      )
      .enriched_author

    // Rank 2 has the same name as the ORCID author too. Only rank 1, first in list order, gets the
    // single ORCID author, and rank 3 matches nothing.
    assertEquals(1, enriched.size())
    assertEquals(1, enriched.get(0).getRank)
    assertEquals("0000-0001", enriched.get(0).getPid.get(0).getValue)
  }
}
