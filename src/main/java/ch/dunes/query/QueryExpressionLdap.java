package ch.dunes.query;

/**
 * A directory search text, and a mask telling which kinds of element to search.
 */
public class QueryExpressionLdap {

    private final String inputText;
    private final int mask;

    public QueryExpressionLdap(String inputText, int mask) {
        this.inputText = inputText;
        this.mask = mask;
    }

    public String getInputText() {
        return inputText;
    }

    public int getMask() {
        return mask;
    }
}
