// Stand-in for the Microsoft identity platform token endpoint and the Office 365 Management Activity API.
// Run: java -cp target/classes:target/lib/* [-Dstandin.token.seconds=3600] standin.MicrosoftServices [port]
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MicrosoftServices {
    // Issued access tokens and when each expires (epoch ms).
    private static final Map<String, Long> TOKENS = new ConcurrentHashMap<>();
    private static final long TOKEN_SECONDS = Long.getLong("standin.token.seconds", 3600);
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("yyyyMMddHH");
    // Content type -> workload, record type and two operations.
    private static final Map<String, String> CONTENT_TYPES = Map.of(
            "Audit.AzureActiveDirectory", "AzureActiveDirectory,15,UserLoggedIn,Add user.",
            "Audit.Exchange", "Exchange,2,MailItemsAccessed,Send",
            "Audit.SharePoint", "SharePoint,6,FileAccessed,FileModified",
            "Audit.General", "MicrosoftTeams,25,TeamCreated,MemberAdded",
            "DLP.All", "Exchange,13,DlpRuleMatch,DlpRuleUndo");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", MicrosoftServices::handle);
        server.start();
        System.out.println("Microsoft services stand-in on http://localhost:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String[] parts = path.split("/");
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiry = header == null ? null : TOKENS.get(header.replaceFirst("^Bearer ", ""));
        int status = 401;
        JSONObject answer;
        try {
            if (exchange.getRequestMethod().equals("POST") && path.endsWith("/oauth2/v2.0/token")) {
                answer = token(parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8)), base + path);
                status = answer.has("error") ? 401 : 200;
            } else if (expiry == null || System.currentTimeMillis() >= expiry) {
                answer = error("InvalidAuthenticationToken", expiry == null ? "Access token is missing or invalid."
                        : "Access token has expired.");
            } else if (path.matches("/api/v1\\.0/[^/]+/activity/feed/subscriptions/content")) {
                answer = listing(exchange.getRequestURI().getRawQuery(), base + path);
                status = 200;
            } else if (path.matches("/api/v1\\.0/[^/]+/activity/feed/audit/\\d{10}_[^/]+")) {
                answer = records(parts[3], parts[7]);
                status = 200;
            } else {
                // Only content listing and content retrieval are served here, so
                // subscriptions/start, subscriptions/list and the API's other operations answer
                // 404.
                status = 404;
                answer = error("NotFound", "No such resource: " + path);
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = error("AF20055", e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // A token when the client assertion is a JWT for this token URL and client, else why it is refused.
    private static JSONObject token(Map<String, String> form, String tokenUrl) {
        String[] jwt = form.getOrDefault("client_assertion", "").split("\\.");
        JSONObject claims;
        try {
            // Only the payload of the assertion is decoded here and its signature is never
            // checked, while the Microsoft identity platform rejects a client assertion whose
            // signature does not verify against the app's registered certificate.
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), UTF_8));
        } catch (RuntimeException e) {
            return refuse("AADSTS50027: Invalid JWT token. " + e.getMessage());
        }
        if (!tokenUrl.equals(claims.optString("aud")) || !claims.optString("iss").equals(form.get("client_id"))) {
            return refuse("AADSTS700016: The assertion's aud must be " + tokenUrl + " and its iss the client_id.");
        }
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        return new JSONObject().put("token_type", "Bearer").put("expires_in", TOKEN_SECONDS).put("access_token", token);
    }

    // One entry per hour of [startTime, endTime) that has ended by endTime (content is published
    // after its hour), 24 entries a page.
    private static JSONObject listing(String rawQuery, String self) {
        Map<String, String> query = parse(rawQuery);
        String contentType = query.get("contentType");
        kind(contentType);
        // Both times are required here, while the real API lists the last 24 hours when both are
        // omitted. Its limits of at most 24 hours between them and a start no more than seven days
        // back are not enforced.
        LocalDateTime hour = time(query.get("startTime")).truncatedTo(ChronoUnit.HOURS);
        LocalDateTime end = time(query.get("endTime"));
        int page = Integer.parseInt(query.getOrDefault("page", "0"));
        JSONArray value = new JSONArray();
        for (hour = hour.plusHours(page * 24L); !hour.plusHours(1).isAfter(end) && value.length() < 24; hour = hour.plusHours(1)) {
            String contentId = HOUR.format(hour) + "_" + contentType;
            value.put(new JSONObject().put("contentType", contentType).put("contentId", contentId)
                    .put("contentUri", self.replace("subscriptions/content", "audit/") + contentId)
                    .put("contentCreated", hour + ":00.000Z"));
        }
        // The real API answers with a bare JSON array and gives the next page in a NextPageUri
        // response header. Here the entries are wrapped in a value object and the link is in
        // @odata.nextLink.
        JSONObject answer = new JSONObject().put("value", value);
        if (!hour.plusHours(1).isAfter(end)) {
            answer.put("@odata.nextLink", self + "?" + rawQuery.replaceAll("&?page=[^&]*", "") + "&page=" + (page + 1));
        }
        return answer;
    }

    // Two records of the content's hour, at minutes that depend on the hour and content type.
    private static JSONObject records(String tenant, String contentId) {
        LocalDateTime hour = LocalDateTime.parse(contentId.substring(0, 10), HOUR);
        String contentType = contentId.substring(11);
        String[] kind = kind(contentType);
        JSONArray records = new JSONArray();
        for (int i = 0; i < 2; i++) {
            int minute = (hour.getHour() * 7 + contentType.length() * 3 + i * 31) % 60;
            records.put(new JSONObject()
                    .put("Id", UUID.nameUUIDFromBytes((contentId + i).getBytes(UTF_8)).toString())
                    .put("CreationTime", hour.plusMinutes(minute) + ":00Z").put("Operation", kind[2 + i])
                    .put("RecordType", Integer.parseInt(kind[1])).put("ResultStatus", "Succeeded")
                    .put("Workload", kind[0]).put("UserId", "user" + (hour.getHour() % 5 + i) + "@" + tenant)
                    .put("ObjectId", kind[0] + "/item" + minute));
        }
        // The records are also wrapped in a value object, while the real content URI returns a
        // bare JSON array.
        return new JSONObject().put("value", records);
    }

    private static String[] kind(String contentType) {
        return Objects.requireNonNull(CONTENT_TYPES.get(contentType), "Invalid content type: " + contentType).split(",");
    }

    // yyyy-MM-ddTHH:mm[:ss], an ending Z allowed (the API's times are UTC).
    private static LocalDateTime time(String text) {
        return LocalDateTime.parse(Objects.requireNonNull(text, "Both startTime and endTime must be given.")
                .replaceFirst("Z$", ""));
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] entry = URLDecoder.decode(pair, UTF_8).split("=", 2);
            if (entry.length == 2 && !entry[0].isEmpty()) {
                values.put(entry[0], entry[1]);
            }
        }
        return values;
    }

    private static JSONObject refuse(String description) {
        return new JSONObject().put("error", "invalid_client").put("error_description", description);
    }

    private static JSONObject error(String code, String message) {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }
}
