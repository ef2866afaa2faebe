/*
 * Kinds of REST response body: JSON object or array, image, CSV.
 */
package com.calvodex.o365.server.restapi;

public enum ResponseType {
    JSONObject, JSONArray, IMAGE, CSV
}
