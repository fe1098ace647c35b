package eu.bratavex.dhp.schema.solr;

import java.io.Serializable;
import java.util.List;

/**
 * The result as mapped to Solr, with its citations by year.
 */
public class Result implements Serializable {

    private List<CitationCountByYear> citationCountByYear;

    public List<CitationCountByYear> getCitationCountByYear() {
        return citationCountByYear;
    }

    public void setCitationCountByYear(List<CitationCountByYear> citationCountByYear) {
        this.citationCountByYear = citationCountByYear;
    }
}
