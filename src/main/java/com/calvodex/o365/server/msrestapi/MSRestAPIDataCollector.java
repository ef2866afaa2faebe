/*
 * Fetches JSON from OData-style REST endpoints through a Retrofit service built for each request.
 * It follows paging links and turns HTTP failures into retries, logged skips or
 * MSRestAPIException. collectData picks a strategy from the request's response type. The
 * listener-based getObjects loops while a next link or retry flag is set, hands each page of
 * values to the listener, and reports a delta link or a full-sync signal in the object it returns.
 * The RestAPIRequest is shared mutable state: its URL, query map and headers (bearer token, Prefer
 * page size) are rewritten between iterations, so each call sends whatever the previous response
 * left there.
 */
package com.calvodex.o365.server.msrestapi;

import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.restapi.RestAPIAbstractCollector;
import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIService;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Holds only static collectors; logger and parseCSVResponseToJSON are used without being declared
 * here, so they come from RestAPIAbstractCollector.
 */
public class MSRestAPIDataCollector extends RestAPIAbstractCollector {
    /**
     * Floor for page-size halving: a new size is applied only while half the current size is
     * strictly greater than this value.
     */
    private static final int MINIMUM_PAGE_SIZE = 14;

    /**
     * Pages through a request until no next link remains, retry is off, or the listener reports
     * stopped, feeding each page to the listener. It returns an object that may hold DELTA_LINK or
     * INITIATE_FULL_SYNC, an empty object when nothing special happened, or null when
     * previousResult is non-null and the server says a referenced object does not exist.
     */
    public static JSONObject getObjects(RestAPIRequest request, RestAPIDataListener restApiDataListener,
            JSONObject previousResult) throws Exception {
        JSONObject result = new JSONObject();
        // A listener that is already stopped gets an empty result and no request is sent.
        if (restApiDataListener.isStopped()) {
            return result;
        }

        RestAPIService restApiService;
        try {
            restApiService = RestAPIUtil.getNewRestAPIService(request.getEndpoint(), request, request.getProxy());
        } catch (Exception e) {
            String url = request.getRawUrl();
            restApiService = RestAPIUtil.getNewRestAPIService(url.substring(0, url.indexOf("/", 9)), request,
                    request.getProxy());
        }
        request.setRestApiService(restApiService);
        // retryCount is shared by the 502 and 429 branches, and a successful page resets it.
        // retryForNetworkIssues resets as soon as any response arrives, so only consecutive
        // connection failures count against its limit.
        int retryCount = 0;
        Boolean retry = false;
        int retryForNetworkIssues = 0;
        String next = null;
        do {
            // Both flags are cleared on each pass, so an error branch that neither sets retry nor
            // finds a next link ends the loop.
            retry = false;
            next = null;
            Call<ResponseBody> call = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request.getHeadersMap());
            try {
                Response<ResponseBody> execute = call.execute();
                retryForNetworkIssues = 0;

                String errorMessage = "";
                String errorCode = "";

                ResponseBody errBody = execute.errorBody();
                if (errBody != null) {
                    String errorBody = errBody.string();
                    // Blocked SUBSCRIPTIONS responses are expected often enough that they are not
                    // logged; every other error body is logged with the URL and any $select value.
                    if (!request.getPathName().equalsIgnoreCase("SUBSCRIPTIONS") || !errorBody.contains("The request is blocked")) {
                        logger.info("errorBody:: " + errorBody);
                        logger.info("Request URL: " + request.getUrl());
                        String select = request.getQueryMap().get("$select");
                        if (select != null) {
                            logger.info("Select: " + select);
                        }
                    }
                    try {
                        // Two error shapes are read: {"error":{"message","code"}} and
                        // {"odata.error":{"message":{"value"}}}. Only the first one supplies a
                        // code.
                        JSONObject errorObject = JSONUtil.parseToJSONObject(errorBody);
                        if (errorObject != null) {
                            if (errorObject.has("error")) {
                                errorMessage = errorObject.getJSONObject("error").getString("message");
                                errorCode = errorObject.getJSONObject("error").getString("code");
                            } else if (errorObject.has("odata.error")) {
                                errorMessage = errorObject.getJSONObject("odata.error").getJSONObject("message")
                                        .getString("value");
                            }
                        }

                        // Returning null rather than an empty object lets a caller that is already
                        // accumulating data tell "object gone" apart from "no extra info".
                        if (previousResult != null && errorMessage.contains(
                                "does not exist or one of its queried reference-property objects are not present")) {
                            return null;
                        }
                        //delta token expired or not supported
                        if (request.getRawUrl().contains("deltatoken") && (errorMessage.toLowerCase().contains(
                                "the delta token is expired and data must be synchronized again") || errorMessage
                                .toLowerCase().contains("deltalink older than 30 days is not supported"))) {
                            // Returning here skips the status-code handling below, so an expired
                            // delta token never becomes an exception.
                            logger.info("Old delta link expired. Hence toggling full sync.");
                            result.put("INITIATE_FULL_SYNC", true);
                            return result;
                        }
                    } catch (JSONException e) {
                        // Reached when a field is missing. For example, an "error" with a message
                        // but no code sets errorMessage and then throws on "code", so the raw body
                        // replaces the message and errorCode stays empty.
                        logger.log(Level.SEVERE, "JSONException: No message in error object ", e);
                        errorMessage = errorBody;
                    }

                }

                // An expired token on 401 or 440 is retried after two seconds with the header
                // reset from request.getToken(). This branch has no counter, so every such
                // response leads to another attempt.
                if ((execute.code() == 440 || execute.code() == 401) && (errorMessage.toLowerCase()
                        .contains("access token has expired") || errorMessage.toLowerCase()
                        .contains("the token is expired"))) {
                    retry = true;
                    Thread.sleep(2000);
                    String token = request.getToken();
                    request.setHeader("BEARER_TOKEN", token);
                    logger.info("MSRestAPIDataCollector::getObjects() -- Access token expired new token "
                            + "successfully set and retry::");
                } else if (execute.code() == 504) {
                    // The Prefer value must start with "odata.maxpagesize=" for the number parse
                    // to work. For example, "odata.maxpagesize=100" gives 100.
                    String preference = request.getHeadersMap().get("Prefer");
                    if (preference != null && preference.contains("odata.maxpagesize=")) {
                        int maxPageSize = Integer.parseInt(preference.substring("odata.maxpagesize=".length()));
                        // Each gateway timeout halves the page size while the half stays above
                        // MINIMUM_PAGE_SIZE. For example, 100 goes to 50, then 25, and then stops
                        // because 12 is not above 14. Once it can shrink no further, the gateway
                        // timeout is thrown.
                        if (maxPageSize / 2 > MINIMUM_PAGE_SIZE) {
                            request.setHeader("Prefer", "odata.maxpagesize=" + maxPageSize / 2);
                            logger.info("Gate Way Timeout Error Occured. Page Size Reduced : " + request
                                    .getHeadersMap()
                                    .get("Prefer"));
                            retry = true;
                        }
                    }
                    // A 504 is retried only if the page size could still be reduced; otherwise it
                    // surfaces with the parsed error code and message.
                    if (!retry) {
                        throw new MSRestAPIException(execute.code(), errorCode, execute.message(), new Exception(errorMessage));
                    }
                } else if (execute.code() == 502 && retryCount < 5) {
                    retry = true;
                    Thread.sleep(5000);
                    retryCount++;
                    String token = request.getToken();
                    request.setHeader("BEARER_TOKEN", token);
                    String preference = request.getHeadersMap().get("Prefer");
                    if (preference != null && preference.contains("odata.maxpagesize=")) {
                        int maxPageSize = Integer.parseInt(preference.substring("odata.maxpagesize=".length()));
                        if (maxPageSize / 2 > MINIMUM_PAGE_SIZE) {
                            request.setHeader("Prefer", "odata.maxpagesize=" + maxPageSize / 2);
                            logger.info("Bad Gate Way Error Occured. Page Size Reduced : " + request.getHeadersMap()
                                    .get("Prefer"));
                        }
                    }
                } else if (execute.code() == 429 && retryCount < 3) {
                    retry = true;
                    retryCount++;
                    Long delayInMillis = 10000L;
                    //retry after delay in seconds has been provided in the errorResponseHeader
                    if (execute.headers() != null && execute.headers().get("Retry-After") != null) {
                        delayInMillis = Long.valueOf(execute.headers().get("Retry-After")) * 1000L;
                        logger.log(Level.INFO, "MSRestAPIDataCollector :: Error Code - " + execute.code()
                                + " Retry After in " + execute.headers().get("Retry-After") + " Seconds");
                    }
                    Thread.sleep(delayInMillis);
                } else if ((errorMessage != null
                        && errorMessage.equals("Access to this site has been blocked. Please contact the "
                        + "administrator to resolve this problem.")) || (execute.code() == 403 && (
                        "GET_SITE_COLLECTION".equals(request.getPathName())
                                || "SHAREPOINT_SITE_USERS".equals(request.getPathName())
                                || "SHAREPOINT_SITE_GROUPS".equals(request.getPathName())
                                || "ROLE_DEFINITION".equals(request.getPathName())
                                || "GET_SITE_COLLECTION_NATIVE".equals(request.getPathName())
                                || "SITE_COLLECTION_DETAILS".equals(request.getPathName())))) {
                    // Locked or forbidden site collection: log and skip
                    logger.info("The requested sharepoint site is locked: " + request.getPathName() + " Request URL: "
                            + request.getPathValues());
                } else if (execute.code() == 404 && ("LIST_CHANNELS".equals(request.getPathName()) || "GET_TEAM"
                        .equals(request.getPathName()) || "GET_SITE_COLLECTION".equals(request.getPathName())
                        || "SHAREPOINT_SITE_USERS".equals(request.getPathName()) || "SHAREPOINT_SITE_GROUPS"
                        .equals(request.getPathName()) || "ROLE_DEFINITION".equals(request.getPathName())
                        || "GET_SITE_COLLECTION_NATIVE".equals(request.getPathName()) || "SITE_COLLECTION_DETAILS"
                        .equals(request.getPathName()))) {
                    // Like the locked-site branch above, a 404 for these path names is only
                    // logged. With retry false and next null the loop ends and the empty result is
                    // returned.
                    logger.info("Requested information can't be retrieved. Request PathName: " + request.getPathName()
                            + " Request URL: " + request.getPathValues());
                } else if (execute.code() == 410 && request.getRawUrl().contains("deltatoken")) {//when delta token is
                    // expired.
                    result.put("INITIATE_FULL_SYNC", true);
                    // A 410 on a delta URL asks the caller for a full sync, the same signal as the
                    // expired-token messages parsed earlier.
                    return result;
                } else if (errBody != null) {
                    // Every remaining error ends in an exception. Response details and headers are
                    // logged first unless it is a Forbidden SUBSCRIPTIONS call.
                    if (!request.getPathName().equalsIgnoreCase("SUBSCRIPTIONS") || !execute.message()
                            .equalsIgnoreCase("Forbidden")) {
                        logger.info(execute.message());
                        logger.info(String.valueOf(execute.code()));
                        Map<String, List<String>> headers = execute.headers().toMultimap();
                        for (Object o : headers.keySet()) {
                            logger.info(o + ":" + headers.get(o));
                        }
                    }
                    // Falls back to the HTTP status as code and the status message as text when
                    // the body gave neither. For example, a 500 with an unparsable body and no
                    // "error" key yields code "500".
                    errorCode = errorCode.isEmpty() ? String.valueOf(execute.code()) : errorCode;
                    errorMessage = errorMessage.isEmpty() ? execute.message() : errorMessage;
                    throw new MSRestAPIException(execute.code(), errorCode, execute.message(),
                            new Exception(errorMessage));
                } else {
                    // Success clears the shared 502/429 counter, so the next page gets its full
                    // retry budget.
                    retryCount = 0;
                    JSONObject ob = new JSONObject(execute.body().string());
                    if (ob.has("odata.nextLink")) {
                        next = request.getUrl();
                        // Legacy paging: the part after "$skiptoken=" (11 characters) becomes a
                        // query parameter, and the same URL is requested again. For example,
                        // "...?$skiptoken=X1" sends $skipToken=X1.
                        String skipToken = (ob.optString("odata.nextLink", null))
                                .substring((ob.optString("odata.nextLink", null)).indexOf("$skiptoken=") + 11);
                        request.setQuery("$skipToken", skipToken);
                    } else if (ob.has("@odata.nextLink")) {
                        // A nextLink is a complete URL with its own query, so the query map is
                        // emptied to keep stale parameters from being added to it.
                        next = ob.optString("@odata.nextLink", null);
                        request.setQueryMap(new HashMap<>());
                    } else if (ob.has("@odata.deltaLink")) {
                        next = null;
                        // A delta link marks the last page, so it is handed back to the caller for
                        // the next incremental run and paging stops.
                        result.put("DELTA_LINK", ob.optString("@odata.deltaLink", null));
                        request.setQueryMap(new HashMap<>());
                    }

                    // A response without a "value" array is treated as a single record, so
                    // listeners always receive an array.
                    JSONArray values = ob.has("value") ? ob.getJSONArray("value") : new JSONArray().put(ob);
                    if (request.getRawUrl().contains("createdObjects") || request.getRawUrl()
                            .contains("registeredUsers")) {
                        // Results from these endpoints are accumulated in previousResult across
                        // pages instead of being streamed. previousResult must be non-null on this
                        // path.
                        String key = request.getRawUrl().contains("createdObjects") ? "createdObjects" : "registeredUsers";

                        if (previousResult.has(key)) {
                            previousResult.put(key, JSONUtil.appendJSONArray(previousResult.getJSONArray(key), values));
                        } else {
                            // With org.json, putting null removes the key, so an empty first page
                            // leaves the key absent and later pages start a fresh array.
                            previousResult.put(key, values.length() > 0 ? values : null);
                        }
                        // The accumulated object reaches the listener once, after the final page,
                        // and only if at least one record was collected.
                        if (next == null) {
                            if (previousResult.has(key)) {
                                restApiDataListener.updateData(previousResult);
                            }
                        }
                    } else {
                        restApiDataListener.processResponse(request, previousResult, values);
                    }

                    // A null next leaves the URL null, which is harmless because the loop
                    // condition then fails unless retry is set. $top is removed so it is not sent
                    // again on later page requests.
                    request.setUrl(next);
                    request.removeQuery("$top");
                }


            } catch (ConnectException | UnknownHostException | NoRouteToHostException | SocketTimeoutException e) {
                // Network failures get three retries five seconds apart; the fourth consecutive
                // failure is wrapped in an IOException.
                if (retryForNetworkIssues == 3) {
                    throw new IOException(e);
                }
                logger.log(Level.INFO, "Retrying due to temporary network issues");
                Thread.sleep(5000);
                retry = true;
                retryForNetworkIssues++;
            }
        } while ((next != null || retry) && !restApiDataListener.isStopped());

        // Reached when paging ends, an error branch only logs, or the listener stops mid-run.
        return result;
    }

    public static JSONArray getObjects(RestAPIRequest request) throws Exception {
        JSONArray objects = new JSONArray();
        try {
            RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(request.getEndpoint(), request,
                    request.getProxy());
            request.setRestApiService(restApiService);
            String next = null;
            boolean retry;
            do {
                retry = false;
                // callRequest runs before every attempt, including the retries after a token
                // expires.
                request.callRequest();
                Call<ResponseBody> call = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request
                        .getHeadersMap());
                Response<ResponseBody> execute = call.execute();

                ResponseBody errBody = execute.errorBody();
                if (errBody != null) {
                    String errorBody = errBody.string();
                    logger.info("MSRestAPIDataCollector::getObjects() errorBody:: " + errorBody);
                    String errorMessage = execute.message();
                    try {
                        JSONObject errorObject = new JSONObject(errorBody);
                        if (errorObject.has("error")) {
                            errorMessage = errorObject.getJSONObject("error").getString("message");
                        }
                        if (execute.code() == 401 && errorMessage.toLowerCase()
                                .contains("access token has expired")) {
                            retry = true;
                            Thread.sleep(1000);
                            request.setHeader("BEARER_TOKEN", request.getToken());
                            logger.info("MSRestAPIDataCollector::getObjects() -- Access token expired "
                                    + "new token successfully set and retry::");
                            // In a do-while, continue jumps to the loop condition, and retry is
                            // true, so the same URL is requested again with the new bearer header.
                            continue;
                        }
                    } catch (JSONException e) {
                        logger.log(Level.SEVERE, "JSONException: No message in error object ", e);
                    } catch (Exception exception) {
                        logger.log(Level.INFO, " Exception while getting Token: ", exception);
                    }
                    throw new MSRestAPIException(execute.code(), String.valueOf(execute.code()), execute.message(), new Exception(errorMessage));
                }
                JSONObject ob = new JSONObject(execute.body().string());
                next = ob.has("@odata.nextLink") ? ob.optString("@odata.nextLink", null) : null;
                // Unlike the listener variant, a body without a "value" array throws JSONException
                // here.
                JSONArray values = ob.getJSONArray("value");
                for (int i = 0; i < values.length(); i++) {
                    objects.put(values.getJSONObject(i));
                }
                request.setUrl(next);
                request.removeQuery("$top");
            } while (next != null || retry);
            return objects;
        } catch (Exception exception) {
            logger.log(Level.INFO, " getObjects:", exception);
            throw exception;
        }
    }

    /**
     * Fetches a single JSON object, retrying only on a 401 with an expired-token message. Any
     * other error is thrown with the HTTP status as its code.
     */
    public static JSONObject getObject(RestAPIRequest request) throws Exception {
        JSONObject object = new JSONObject();
        try {
            boolean retry;
            do {
                retry = false;
                // A fresh service is built on every attempt, so a retry also picks up any change
                // to the endpoint or proxy.
                RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(request.getEndpoint(), request,
                        request.getProxy());
                request.setRestApiService(restApiService);
                request.callRequest();

                Call<ResponseBody> call = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request
                        .getHeadersMap());
                Response<ResponseBody> execute = call.execute();

                ResponseBody errBody = execute.errorBody();
                if (errBody != null) {
                    String errorBody = errBody.string();
                    logger.info("errorBody:: " + errorBody);
                    String errorMessage = execute.message();
                    try {
                        JSONObject errorObject = new JSONObject(errorBody);
                        if (errorObject.has("error")) {
                            errorMessage = errorObject.getJSONObject("error").getString("message");
                        }
                        if (execute.code() == 401 && errorMessage.toLowerCase()
                                .contains("access token has expired")) {
                            retry = true;
                            Thread.sleep(1000);
                            request.setHeader("BEARER_TOKEN", request.getToken());
                            logger.info("MSRestAPIDataCollector::getObject() -- Access token expired "
                                    + "new token successfully set and retry::");
                            continue;
                        }
                    } catch (JSONException e) {
                        logger.log(Level.SEVERE, "JSONException: No message in error object ", e);
                    } catch (Exception exception) {
                        logger.log(Level.INFO, " Exception while getting Token: ", exception);
                    }
                    throw new MSRestAPIException(execute.code(), String.valueOf(execute.code()), execute.message(), new Exception(errorMessage));
                }
                object = new JSONObject(execute.body().string());
            } while (retry);
            return object;
        } catch (Exception exception) {
            logger.log(Level.INFO, " getObject:", exception);
            throw exception;
        }
    }

    /**
     * Reads one page of "value" items from request and passes each to the listener, then calls
     * leadingRequest once per item. Any non-successful response from either call throws
     * MSRestAPIException carrying the error body as its message.
     */
    public static void getObjects(RestAPIRequest request, RestAPIRequest leadingRequest,
            RestAPIDataListener restApiDataListener) throws Exception {
        RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(request.getEndpoint(), request,
                request.getProxy());
        request.setRestApiService(restApiService);
        request.callRequest();
        // Runs before the call below is built, so anything it changes on request is part of that
        // call.
        getResponse(request);
        Call<ResponseBody> call = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request.getHeadersMap());
        Response<ResponseBody> execute = call.execute();
        if (!execute.isSuccessful()) {
            throw new MSRestAPIException(execute.code(), String.valueOf(execute.code()), execute.message(), new Exception(execute.errorBody().string()));
        }
        JSONObject ob = new JSONObject(execute.body().string());
        JSONArray values = ob.getJSONArray("value");
        for (int i = 0; i < values.length(); i++) {
            restApiDataListener.updateData(values.getJSONObject(i));
            leadingRequest.setPathValue("", "");
            // The leading call goes through the service built for request, so it uses that
            // endpoint's base URL and proxy.
            Call<ResponseBody> leadingCall = restApiService.getRawjson(leadingRequest.getUrl(), leadingRequest.getQueryMap(), leadingRequest.getHeadersMap());
            Response<ResponseBody> leadingExecute = leadingCall.execute();
            if (!leadingExecute.isSuccessful()) {
                throw new MSRestAPIException(leadingExecute.code(), String.valueOf(leadingExecute.code()), leadingExecute.message(), new Exception(leadingExecute.errorBody().string()));
            }
            // The body must be a JSON object; any other body throws JSONException and stops the
            // loop.
            new JSONObject(leadingExecute.body().string());
        }
    }

    /**
     * Default branch for response types that have no case in collectData; it always returns null.
     */
    protected static JSONObject customCollectData(RestAPIRequest request, RestAPIDataListener restAPIDataListener) {
        return null;
    }

    /**
     * Same as the three-argument form with no previous result, which also means the
     * createdObjects/registeredUsers accumulation path needs the other overload.
     */
    public static JSONObject collectData(RestAPIRequest request, RestAPIDataListener restAPIDataListener)
            throws Exception {
        return collectData(request, restAPIDataListener, null);
    }

    /**
     * Dispatches on response type: JSONObject runs the paging collector and JSONArray or IMAGE
     * returns null. CSV passes true and the previous data to the inherited CSV parser, and any
     * other type falls to customCollectData.
     */
    public static JSONObject collectData(RestAPIRequest request, RestAPIDataListener restApiDataListener,
            JSONObject data) throws Exception {
        switch (request.getResponseType()) {
            case JSONObject:
                return getObjects(request, restApiDataListener, data);
            case JSONArray:
            case IMAGE:
                return null;
            case CSV:
                return parseCSVResponseToJSON(request, restApiDataListener, true, data);
            default:
                return customCollectData(request, restApiDataListener);
        }
    }

}
