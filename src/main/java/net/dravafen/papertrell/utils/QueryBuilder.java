/*
 * Collects optional font-request values and renders them as one query string. Each with* method
 * stores a boxed value and returns this, so calls can be chained. build starts with the name and
 * then appends only the values that were set, always in the order weight, italic, width,
 * besteffort.
 */
package net.dravafen.papertrell.utils;

/**
 * Builds the query string of a downloadable-font request, for example
 * "name=Aleo&weight=400&italic=0.0&width=1.0&besteffort=true". Values that were never set are
 * left out.
 */
public class QueryBuilder {

    private final String familyName;
    /**
     * Boxed types let null mean "never set", which build uses to skip that value.
     */
    private Integer weight;
    private Float italic;
    private Float width;
    private Boolean bestEffort;

    public QueryBuilder(String familyName) {
        this.familyName = familyName;
    }

    public QueryBuilder withWeight(int weight) {
        this.weight = weight;
        return this;
    }

    public QueryBuilder withItalic(float italic) {
        this.italic = italic;
        return this;
    }

    public QueryBuilder withWidth(float width) {
        this.width = width;
        return this;
    }

    public QueryBuilder withBestEffort(boolean bestEffort) {
        this.bestEffort = bestEffort;
        return this;
    }

    public String build() {
        StringBuilder query = new StringBuilder();
        query.append("name=").append(familyName);
        if (weight != null)
            query.append("&weight=").append(weight);
        // The float is written with Float's toString, so withItalic(0f) appends "italic=0.0".
        if (italic != null)
            query.append("&italic=").append(italic);
        if (width != null)
            query.append("&width=").append(width);
        // The Boolean is written as "true" or "false".
        if (bestEffort != null)
            query.append("&besteffort=").append(bestEffort);
        return query.toString();
    }
}
