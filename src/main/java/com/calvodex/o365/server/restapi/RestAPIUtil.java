package com.calvodex.o365.server.restapi;

import java.net.Proxy;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public class RestAPIUtil {
    // One client for all services: they share its connection pool.
    private static final OkHttpClient CLIENT = new OkHttpClient();

    // Throws IllegalArgumentException when baseUrl is not a URL whose path ends with '/'. No proxy is configured.
    public static RestAPIService getNewRestAPIService(String baseUrl, RestAPIRequest request, Proxy proxy) {
        return new Retrofit.Builder().baseUrl(baseUrl).client(CLIENT).build().create(RestAPIService.class);
    }
}
