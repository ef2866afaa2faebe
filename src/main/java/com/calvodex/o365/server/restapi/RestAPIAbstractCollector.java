/*
 * Runs a request's GET through its Retrofit service and turns a CSV body into JSON rows for a
 * listener. getResponse builds and caches the service on the request on first use;
 * parseCSVResponseToJSON checks the listener, fetches, fails on a non-success status, strips a
 * leading byte order mark, parses with parseCSV and passes one array of row objects to
 * processResponse.
 */
package com.calvodex.o365.server.restapi;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.logging.Logger;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

public abstract class RestAPIAbstractCollector {
    protected static Logger logger = Logger.getLogger("O365Logger");

    // Builds the request's service from its endpoint when it has none.
    public static Response<ResponseBody> getResponse(RestAPIRequest request) throws Exception {
        if (request.getRestApiService() == null) {
            request.setRestApiService(RestAPIUtil.getNewRestAPIService(request.getEndpoint(), request, null));
        }
        // execute() blocks until the response arrives.
        return request.getRestApiService().getRawjson(request.getUrl(), request.getQueryMap(),
                request.getHeadersMap()).execute();
    }

    // Hands the CSV rows to the listener as JSON objects keyed by the header line, or by the column number from 1.
    public static JSONObject parseCSVResponseToJSON(RestAPIRequest request, RestAPIDataListener listener,
            boolean firstLineIsHeader, JSONObject previousResult) throws Exception {
        JSONObject result = new JSONObject();
        if (listener.isStopped()) {
            // A stopped listener gets no request and no callback.
            return result;
        }
        Response<ResponseBody> response = getResponse(request);
        if (!response.isSuccessful()) {
            String errorBody = response.errorBody().string();
            logger.info("errorBody:: " + errorBody);
            // The body text becomes the cause's message; code and status message go to the
            // exception.
            throw new RestAPIException(response.code(), response.message(), new Exception(errorBody));
        }
        List<List<String>> rows = parseCSV(response.body().string().replaceFirst("^\uFEFF", ""));
        List<String> header = firstLineIsHeader && !rows.isEmpty() ? rows.remove(0) : List.of();
        JSONArray values = new JSONArray();
        for (List<String> row : rows) {
            JSONObject object = new JSONObject();
            for (int i = 0; i < row.size(); i++) {
                // Example: header [Name, Size] and row [a, 1, x] give {Name: a, Size: 1, "3": x};
                // a repeated header name keeps the later value.
                object.put(i < header.size() ? header.get(i) : String.valueOf(i + 1), row.get(i));
            }
            values.put(object);
        }
        listener.processResponse(request, previousResult, values);
        return result;
    }

    // RFC 4180: a field, plain or quoted ("" for a quote), ends with a comma, line break or the end; blank lines skipped.
    static List<List<String>> parseCSV(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        Matcher field = Pattern.compile("(?:\"([^\"]*+(?:\"\"[^\"]*+)*+)\"|([^,\\r\\n]*+))(,|\\r?\\n|\\r|\\z)").matcher(text);
        while (field.find()) {
            // Example: the text a,"b""c" then two CRLFs then d gives [[a, b"c], [d]]: the blank
            // middle line yields one empty field and is skipped.
            row.add(field.group(1) != null ? field.group(1).replace("\"\"", "\"") : field.group(2));
            if (!field.group(3).equals(",")) {
                if (row.size() > 1 || !row.get(0).isEmpty()) {
                    rows.add(row);
                }
                if (field.end() == text.length()) {
                    // Stops at the end of the text, where the pattern could match an empty field
                    // again; empty input thus returns no rows.
                    break;
                }
                row = new ArrayList<>();
            }
        }
        return rows;
    }
}
