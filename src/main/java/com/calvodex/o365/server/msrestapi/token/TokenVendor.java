/*
 * Requests OAuth 2.0 access tokens from the Microsoft identity platform v2.0 token endpoint, using
 * a signed client assertion in place of a secret. Both public methods build the same base form
 * from the client id, the assertion and a "/.default" scope on the resource. They then add the
 * grant type, plus the code and redirect URI for the authorization-code flow. The form is posted
 * through one shared OkHttp client, and the parsed JSON answer is returned as it is. Callers
 * therefore have to check for access_token or an error field themselves.
 */
package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.msrestapi.Environment;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class TokenVendor {
    /**
     * One client for all calls, so connections and threads are reused.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static JSONObject getAzureADAppCertToken(String tenant, String clientId, String clientAssertion,
            String environmentName, String resource, String grantType) throws Exception {
        // A null grantType falls back to client_credentials.
        return post(tenant, environmentName, form(clientId, clientAssertion, resource)
                .add("grant_type", grantType == null ? "client_credentials" : grantType));
    }

    public static JSONObject getAzureADAppCertTokenByAuthCode(String tenant, String clientId, String clientAssertion,
            String environmentName, String resource, String code, String redirectUri, String grantType)
            throws Exception {
        // A null grantType falls back to authorization_code.
        return post(tenant, environmentName, form(clientId, clientAssertion, resource).add("code", code)
                .add("redirect_uri", redirectUri)
                .add("grant_type", grantType == null ? "authorization_code" : grantType));
    }

    private static FormBody.Builder form(String clientId, String clientAssertion, String resource) {
        return new FormBody.Builder().add("client_id", clientId)
                .add("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer")
                .add("client_assertion", clientAssertion).add("scope", resource + "/.default");
    }

    // The endpoint's JSON answer, error answers included.
    private static JSONObject post(String tenant, String environmentName, FormBody.Builder form) throws Exception {
        String url = Environment.getEnvironmentName(environmentName).loginUrl() + tenant + "/oauth2/v2.0/token";
        Request request = new Request.Builder().url(url).post(form.build()).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            // HTTP error statuses are not thrown; a body that is not a JSON object is replaced by
            // an error_description naming the status code and text.
            JSONObject answer = JSONUtil.parseToJSONObject(response.body().string());
            return answer != null ? answer : new JSONObject().put("error_description",
                    "Token endpoint answered " + response.code() + " " + response.message());
        }
    }
}
