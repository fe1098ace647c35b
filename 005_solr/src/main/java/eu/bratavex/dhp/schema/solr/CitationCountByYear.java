/*
 * Holds one year and the number of citations counted for it, made through newInstance and printed
 * by toString as year=count, the form the mapper tests compare against.
 */
package eu.bratavex.dhp.schema.solr;

import java.io.Serializable;

/**
 * The number of citations a result received in one year.
 */
public class CitationCountByYear implements Serializable {

    private Integer year;

    private Integer count;

    public static CitationCountByYear newInstance(Integer year, Integer count) {
        CitationCountByYear c = new CitationCountByYear();
        c.setYear(year);
        c.setCount(count);
        return c;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    @Override
    public String toString() {
        // Null fields print as "null", so an entry with no count prints as 2018=null.
        return year + "=" + count;
    }
}
