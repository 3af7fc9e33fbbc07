package ch.dunes.query;

/**
 * A search: what to look for, and at most how many results to return.
 */
public class DunesQuery {

    private final Object queryElement;
    private final long queryMaxCount;

    public DunesQuery(Object queryElement, long queryMaxCount) {
        this.queryElement = queryElement;
        this.queryMaxCount = queryMaxCount;
    }

    public Object getQueryElement() {
        return queryElement;
    }

    public long getQueryMaxCount() {
        return queryMaxCount;
    }
}
