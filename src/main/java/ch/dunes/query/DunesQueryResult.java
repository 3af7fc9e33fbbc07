/*
 * Collects search results; the total count is set apart from the elements, so it need not equal
 * their number.
 */
package ch.dunes.query;

import java.util.ArrayList;
import java.util.List;

/**
 * The elements a search found, and the total count the searcher reports.
 */
public class DunesQueryResult {

    private final List<Object> elements;
    private long totalCount;

    public DunesQueryResult() {
        this(new ArrayList<Object>(), 0L);
    }

    public DunesQueryResult(List<?> elements, long totalCount) {
        // Copies the given list, so later changes to it are not seen here; a null list throws
        // NullPointerException.
        this.elements = new ArrayList<Object>(elements);
        this.totalCount = totalCount;
    }

    public void addElement(Object element) {
        elements.add(element);
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public List<Object> getElements() {
        return elements;
    }

    public long getTotalCount() {
        return totalCount;
    }
}
