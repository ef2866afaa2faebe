/*
 * Receiver of fetched data: the collector checks isStopped before each fetch, then hands over
 * parsed rows.
 */
package com.calvodex.o365.server.restapi;

import org.json.JSONArray;
import org.json.JSONObject;

public interface RestAPIDataListener {
    boolean isStopped();

    void updateData(JSONObject data);

    void processResponse(RestAPIRequest request, JSONObject previousResult, JSONArray values);
}
