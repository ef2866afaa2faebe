// Stand-in for the maker's persistence layer, on an embedded H2 database.
package com.adventnet.ds.query;

public interface SelectQuery {
    void setCriteria(Criteria criteria);

    void addSortColumn(SortColumn sortColumn);

    void addSelectColumn(Column column);

    void setRange(Range range);
}
