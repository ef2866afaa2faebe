// Stand-in for the maker's Elasticsearch bulk indexer: like Elasticsearch, it fails a flush with an index name not in lower case.
package com.calvodex.ads.fw.onpremise.elasticsearch;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ESIndexer {
    private final List<Map.Entry<String, Map<String, Object>>> pending = new ArrayList<>();
    /** index name -> its documents, kept in memory. */
    private final Map<String, List<Map<String, Object>>> indices = new HashMap<>();
    private String failureMessage;

    public synchronized void add(String index, Map<String, Object> doc) {
        pending.add(new SimpleEntry<>(index, doc));
    }

    /** The failure state describes the last flush that sent any documents. */
    public synchronized void flush() {
        if (pending.isEmpty()) {
            return;
        }
        failureMessage = null;
        for (Map.Entry<String, Map<String, Object>> doc : pending) {
            String index = doc.getKey();
            if (!index.equals(index.toLowerCase(Locale.ROOT))) {
                failureMessage = "invalid_index_name_exception: Invalid index name [" + index + "], must be lowercase";
            } else {
                indices.computeIfAbsent(index, k -> new ArrayList<>()).add(doc.getValue());
            }
        }
        pending.clear();
    }

    public void waitForCompletion() {
    }

    public void refreshIndices(String[] indexNames) {
    }

    public synchronized boolean isFailed() {
        return failureMessage != null;
    }

    public synchronized String getFailureMessage() {
        return failureMessage;
    }
}
