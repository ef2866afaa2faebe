/*
 * Retrofit GET whose URL, query parameters and headers all come from the caller; the body is
 * returned raw, unparsed.
 */
package com.calvodex.o365.server.restapi;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface RestAPIService {
    @GET
    Call<ResponseBody> getRawjson(@Url String url, @QueryMap Map<String, String> query,
            @HeaderMap Map<String, String> headers);
}
