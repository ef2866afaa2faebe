// Stand-in for the maker's persistence layer, on an embedded H2 database.
package com.adventnet.ds.query;

public class Range {
    final int startIndex;
    final int numOfObjects;

    /** startIndex is 1-based. */
    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }
}
