// Stand-in for the maker's Elasticsearch handler: flushes the in-memory default indexer.
package com.calvodex.ads.fw.onpremise.elasticsearch;

import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;

public class ESHandler {
    public static void flushDefaultIndexer() {
        ESStartupHandler.esIndexer.flush();
    }
}
