/*
 * Holds everything needed for one REST GET: base endpoint, a raw URL with {name} placeholders and
 * their values, query and header maps, optional token credentials and the Retrofit service built
 * for it. The collector reads the URL, query and headers from it when fetching; setUrl, such as
 * for a next page, overrides the built URL until set back to null.
 */
package com.calvodex.o365.server.restapi;

import com.calvodex.o365.server.msrestapi.token.TokenCredentials;

import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

public class RestAPIRequest {
    private final String endpoint;
    private final String rawUrl;
    private final String pathName;
    private final ResponseType responseType;
    private final Map<String, String> pathValues = new HashMap<>();
    private final Map<String, String> headersMap = new HashMap<>();
    /**
     * Not final: setQueryMap swaps in the caller's map, which setQuery and removeQuery then
     * change, so that map must be mutable.
     */
    private Map<String, String> queryMap = new HashMap<>();
    private String url;
    private TokenCredentials credentials;
    private String resource;
    /**
     * Left null until the collector's getResponse builds it from the endpoint and stores it here.
     */
    private RestAPIService restApiService;

    public RestAPIRequest(String endpoint, String rawUrl, String pathName, ResponseType responseType) {
        this.endpoint = endpoint;
        this.rawUrl = rawUrl;
        this.pathName = pathName;
        this.responseType = responseType;
    }

    public void setTokenCredentials(TokenCredentials credentials, String resource) {
        this.credentials = credentials;
        this.resource = resource;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public Proxy getProxy() {
        return null;
    }

    public String getRawUrl() {
        return rawUrl;
    }

    // The next page's URL, else the raw URL (relative to the endpoint or absolute) with its {name} values filled in.
    public String getUrl() {
        if (url != null) {
            return url;
        }
        String resolved = rawUrl;
        for (Map.Entry<String, String> entry : pathValues.entrySet()) {
            // Example: raw URL "users/{id}/mail" with id 42 gives "users/42/mail"; placeholders
            // without a value stay as they are.
            resolved = resolved.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return resolved;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPathName() {
        return pathName;
    }

    public Map<String, String> getPathValues() {
        return pathValues;
    }

    public void setPathValue(String key, String value) {
        pathValues.put(key, value);
    }

    public Map<String, String> getQueryMap() {
        return queryMap;
    }

    public void setQueryMap(Map<String, String> queryMap) {
        this.queryMap = queryMap;
    }

    public void setQuery(String key, String value) {
        queryMap.put(key, value);
    }

    public void removeQuery(String key) {
        queryMap.remove(key);
    }

    /**
     * The live map, passed to every call, so changes made after callRequest apply to the next
     * fetch.
     */
    public Map<String, String> getHeadersMap() {
        return headersMap;
    }

    // "BEARER_TOKEN" sets the Authorization header to "Bearer value".
    public void setHeader(String key, String value) {
        if ("BEARER_TOKEN".equals(key)) {
            headersMap.put("Authorization", "Bearer " + value);
        } else {
            headersMap.put(key, value);
        }
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public String getToken() throws Exception {
        // Needs setTokenCredentials first; with no credentials this throws NullPointerException.
        return credentials.getToken(resource);
    }

    // Puts a current token in the Authorization header when the request has credentials.
    public void callRequest() throws Exception {
        if (credentials != null) {
            // Run before each fetch; it replaces any earlier Authorization value.
            setHeader("BEARER_TOKEN", getToken());
        }
    }

    public RestAPIService getRestApiService() {
        return restApiService;
    }

    public void setRestApiService(RestAPIService restApiService) {
        this.restApiService = restApiService;
    }
}
