/*
 * Exercises MSRestAPIDataCollector, RestAPIRequest and CBAAppCredential against an OkHttp
 * MockWebServer, which stands in for the login URL through the o365.login.url property. Each test
 * queues canned responses in order with answer and token, calls the code under test, and then
 * pulls the recorded requests in the same order with take to check paths, headers and form bodies.
 * The listener flattens everything it receives into got. A PKCS12 store made once by keytool
 * supplies the certificate used to sign client assertions.
 */
package com.calvodex.o365.server.msrestapi;

import static com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector.*;
import static com.calvodex.o365.server.restapi.ResponseType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.o365.server.msrestapi.token.CBAAppCredential;
import com.calvodex.o365.server.restapi.*;
import java.nio.file.Path;
import java.security.*;
import java.util.Base64;
import okhttp3.mockwebserver.*;
import org.json.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class MSRestAPITest {
    /**
     * Static, because the store made in the BeforeAll method is shared by every test in the class.
     */
    @TempDir static Path dir;
    static String p12;
    MockWebServer server = new MockWebServer();
    JSONArray got = new JSONArray();
    /**
     * isStopped returns false, so collection is never cut short. updateData appends one object,
     * and processResponse appends each element of a page's value array.
     */
    RestAPIDataListener listener = new RestAPIDataListener() {
        public boolean isStopped() { return false; }
        public void updateData(JSONObject d) { got.put(d); }
        public void processResponse(RestAPIRequest r, JSONObject p, JSONArray v) { got.putAll(v); }
    };

    @BeforeAll static void cert() throws Exception {
        p12 = dir.resolve("app.p12").toString();
        // The command line is split on spaces, so no argument may contain one. waitFor blocks
        // until the store file exists. The store password must match the one that credential
        // passes.
        new ProcessBuilder((System.getProperty("java.home") + "/bin/keytool -genkeypair -alias app -keyalg RSA -dname CN=t"
                + " -storetype PKCS12 -storepass secret -keystore " + p12).split(" ")).start().waitFor();
    }

    @BeforeEach void start() throws Exception {
        server.start();
        // The property is set after start, because server.url needs a bound port.
        System.setProperty("o365.login.url", server.url("/").toString());
    }

    @AfterEach void stop() throws Exception {
        server.shutdown();
        System.clearProperty("o365.login.url");
    }

    /**
     * Backticks become double quotes so JSON can be written without escaping; for example
     * "{`value`:[1]}" is sent as {"value":[1]}.
     */
    void answer(int code, Object body) { server.enqueue(new MockResponse().setResponseCode(code).setBody(body.toString().replace('`', '"'))); }
    /**
     * Waits at most three seconds for the next recorded request, taking requests in the order the
     * server received them.
     */
    RecordedRequest take() throws Exception { return server.takeRequest(3, java.util.concurrent.TimeUnit.SECONDS); }
    String next(String path) { return ",`@odata.nextLink`:`" + server.url(path) + "`}"; }
    RestAPIRequest get(String url, ResponseType t) { return new RestAPIRequest(server.url("/v1/").toString(), url, "USERS", t); }
    CBAAppCredential credential(String cert) { return new CBAAppCredential("app", cert, "secret", "tenant", Environment.getEnvironmentName(null)); }
    void token(String t, int seconds) { answer(200, new JSONObject().put("access_token", t).put("expires_in", seconds)); }

    @Test void pagesAndCreatedObjects() throws Exception {
        answer(200, "{`value`:[1]" + next("/p2"));
        // This page uses the key without '@' and a relative link that carries only a skip token.
        // The assertion below expects the request to go to the previous path /p2, with the
        // parameter renamed skipToken and '$' and the quotes percent-encoded.
        answer(200, "{`value`:[2],`odata.nextLink`:`x?$skiptoken=X'7'`}");
        answer(200, "{`value`:[3],`@odata.deltaLink`:`D`}");
        // The deltaLink on the last page is returned as DELTA_LINK, and the values of all three
        // pages reach the listener in order.
        assertEquals("D", collectData(get("users", JSONObject), listener).get("DELTA_LINK"));
        assertEquals("[1,2,3]", got.toString());
        take();
        take();
        assertEquals("/p2?%24skipToken=X%277%27", take().getPath());

        answer(200, "{`value`:[4]" + next("/p3"));
        answer(200, "{`value`:[5]}");
        RestAPIRequest created = get("users/{id}/createdObjects", JSONObject);
        created.setPathValue("id", "u1");
        // With a parent object, the values of both pages arrive together as one object in got,
        // under the key createdObjects. That object sits at index 3, after 1, 2 and 3.
        collectData(created, listener, new JSONObject());
        assertEquals("[4,5]", got.getJSONObject(3).get("createdObjects").toString());
        assertEquals("/v1/users/u1/createdObjects", take().getPath());
    }

    @Test void retriesShrinksAndFails() throws Exception {
        RestAPIRequest r = get("users", JSONObject);
        r.setHeader("Prefer", "odata.maxpagesize=100");
        answer(504, "");
        server.enqueue(new MockResponse().setResponseCode(429).setHeader("Retry-After", "0"));
        answer(200, "{`value`:[1]}");
        collectData(r, listener);
        // After the 504 the page size halves from 100 to 50. The 429 with Retry-After 0 retries at
        // the same size, so the sizes are 100, 50, 50.
        for (String size : "100 50 50".split(" ")) {
            assertEquals("odata.maxpagesize=" + size, take().getHeader("Prefer"));
        }
        answer(410, "gone");
        // A 410 on a delta request ends in a result flagged INITIATE_FULL_SYNC instead of an
        // exception.
        assertTrue(collectData(get("users/delta?$deltatoken=a", JSONObject), listener).getBoolean("INITIATE_FULL_SYNC"));
        answer(403, "{`error`:{`code`:`Denied`,`message`:`No access`}}");
        assertEquals("No access", assertThrows(MSRestAPIException.class, () -> collectData(r, listener)).getCause().getMessage());
        r.setHeader("Prefer", "odata.maxpagesize=20");
        answer(504, "");
        // Only one response is queued, so the test expects a 504 at page size 20 to end in an
        // exception without a further request.
        assertThrows(MSRestAPIException.class, () -> collectData(r, listener));
    }

    @Test void readsCsvAndPages() throws Exception {
        // This body has a byte order mark, CRLF line ends, a quoted field with doubled quotes and
        // a field with an embedded newline. The parsed records must drop the mark and give the
        // values x, "y" and the two-line text.
        answer(200, "\uFEFFName,Note\r\nA,`x, ``y```\r\nB,`two\nlines`\r\n");
        collectData(get("report", CSV), listener);
        assertTrue(got.similar(new JSONArray("[{Name:A,Note:'x, \"y\"'},{Name:B,Note:'two\\nlines'}]")));
        answer(200, "{`value`:[{`a`:1}]" + next("/p2"));
        answer(200, "{`value`:[{`a`:2}]}");
        assertEquals(2, getObjects(get("users", JSONObject)).getJSONObject(1).getInt("a"));
        answer(200, "{`id`:7}");
        assertEquals(7, getObject(get("me", JSONObject)).getInt("id"));
        answer(200, "{}");
        answer(200, "{`value`:[{`a`:3},{`a`:4}]}");
        answer(200, "{}");
        answer(200, "{}");
        getObjects(get("groups", JSONObject), get("lead", JSONObject), listener);
        // The two CSV records fill indexes 0 and 1, so index 3 is the second element of the value
        // array, a=4.
        assertEquals(4, got.getJSONObject(3).getInt("a"));
        answer(404, "{`error`:{`code`:`N`,`message`:`Gone`}}");
        assertEquals("Gone", assertThrows(MSRestAPIException.class, () -> getObjects(get("users", JSONObject))).getCause().getMessage());
        answer(403, "no");
        assertThrows(MSRestAPIException.class, () -> getObject(get("me", JSONObject)));
        answer(200, "{}");
        answer(500, "no");
        assertThrows(MSRestAPIException.class, () -> getObjects(get("groups", JSONObject), get("lead", JSONObject), listener));
    }

    @Test void certificateTokens() throws Exception {
        CBAAppCredential c = credential(p12);
        token("t1", 3600);
        // One token response serves both calls, so the second call must come from the cache.
        assertEquals("t1t1", c.getToken("r") + c.getToken("r"));
        RecordedRequest post = take();
        String form = post.getBody().readUtf8();
        assertTrue(form.contains("scope=r%2F.default") && form.contains("grant_type=client_credentials"));
        String[] jwt = form.replaceAll(".*client_assertion=([^&]*).*", "$1").split("\\.");
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1])));
        // The JWT audience must be the token endpoint the request went to, and the issuer the
        // application id.
        assertEquals(post.getRequestUrl() + "app", claims.get("aud") + "" + claims.get("iss"));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(KeyStore.getInstance(new java.io.File(p12), "secret".toCharArray()).getCertificate("app"));
        s.update((jwt[0] + "." + jwt[1]).getBytes());
        // The signature over header.payload is checked with the certificate's public key from the
        // store, using SHA256withRSA.
        assertTrue(s.verify(Base64.getUrlDecoder().decode(jwt[2])));

        answer(400, "{`error`:`invalid_client`,`error_description`:`refused`}");
        // The error_description of a refused token request becomes the exception message.
        assertEquals("refused", assertThrows(RestAPIException.class, () -> c.getToken("x")).getMessage());
        assertEquals("CERTIFICATE_IS_MISSING", assertThrows(RestAPIException.class, () -> credential(null).getToken("x")).getMessage());
        c.SetAuthorizationCode("code1", "http://localhost/cb", "r");
        token("a1", 3600);
        token("a2", 3600);
        // Once an authorization code is set, each call fetches a new token, even though both
        // responses allow 3600 seconds.
        assertEquals("a1a2", c.getToken("r") + c.getToken("r"));
        take();
        // The first take consumes the refused client-credentials request. The next one is the
        // first authorization-code exchange, which must carry the code and redirect URI.
        assertTrue(take().getBody().readUtf8().contains("code=code1&redirect_uri="));
    }

    @Test void expiredTokenRefreshed() throws Exception {
        RestAPIRequest r = get("users", JSONObject);
        r.setTokenCredentials(credential(p12), "r");
        token("t1", 1);
        // The first token is valid for only one second, so it has expired before the collection
        // below runs.
        r.callRequest();
        answer(401, "{`error`:{`code`:`X`,`message`:`Access token has expired.`}}");
        token("t2", 3600);
        answer(200, "{`value`:[1]}");
        collectData(r, listener);
        for (int i = 0; i < 3; i++) take();
        // After the 401 saying the token expired, a new token is fetched and the call is repeated.
        // The fourth recorded request must carry t2.
        assertEquals("Bearer t2", take().getHeader("Authorization"));
    }
}
