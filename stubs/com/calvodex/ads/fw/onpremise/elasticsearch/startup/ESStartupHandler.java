// Stand-in for the maker's Elasticsearch startup: holds the one default (in-memory) indexer.
package com.calvodex.ads.fw.onpremise.elasticsearch.startup;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexer;

public class ESStartupHandler {
    public static ESIndexer esIndexer = new ESIndexer();
}
