package eu.bratavex.dhp.utils

import eu.bratavex.dhp.schema.oaf.Author

import scala.beans.BeanProperty

/** A result's authors beside the ORCID authors of the works sharing one of its DOIs; once matched,
  * the authors that gained an ORCID.
  */
class MatchData(
  @BeanProperty var id: String,
  @BeanProperty var graph_authors: java.util.List[Author],
  @BeanProperty var orcid_authors: java.util.List[OrcidAuthor]
) extends Serializable {

  @BeanProperty var enriched_author: java.util.List[Author] = _

  def this() = this(null, null, null)
}
