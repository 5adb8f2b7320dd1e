// Stand-in for Sina's Weibo API server (api.t.sina.com.cn), which cannot be had: the OAuth 1.0a
// sign-in (request_token, authorize/authenticate approving at once as the seed's user, access_token)
// and the API calls the app makes (users/show, friendships/show, create and destroy,
// statuses/upload), each checked for an HMAC-SHA1 signature by the registered app and answered
// from the seed data stubs/data/sina.json (read relative to the working directory) and the state
// it keeps in memory. Profile pictures are served under sinaimg/.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import oauth.signpost.OAuth;
import oauth.signpost.basic.UrlStringRequestAdapter;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.signature.HmacSha1MessageSigner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SinaServer {

    private static final Path DATA = Paths.get("stubs", "data");
    private static final Pattern QUOTED = Pattern.compile("([\\w%.-]+)=\"([^\"]*)\"");
    private static volatile SinaServer last;  // the one mounted last, for the accessors

    private final String base;
    private final String appKey;
    private final String appSecret;
    private final String signin;  // the user who signs in at oauth/authorize
    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();  // by id
    private final Set<String> pictures = new HashSet<String>();  // served from DATA
    private final Set<String> follows = new HashSet<String>();  // follower + "\n" + followed
    private final Map<String, Token> tokens = new HashMap<String, Token>();  // request and access tokens
    private final SecureRandom random = new SecureRandom();
    private volatile String uploadText;
    private volatile byte[] uploadPicture;

    private static class Token {
        final String secret;
        final boolean access;
        String callback;  // request tokens: where authorize sends the browser
        String verifier;  // request tokens: set once authorized
        String user;      // whose token it is, once authorized

        Token(String secret, boolean access) {
            this.secret = secret;
            this.access = access;
        }
    }

    /** Serves the OAuth and API paths under base, with fresh state. */
    public static void mount(HttpServer server, String base) throws IOException, JSONException {
        SinaServer sina = new SinaServer(base);
        for (String context : new String[] {"/oauth/", "/users/", "/friendships/", "/statuses/", "/sinaimg/"})
            server.createContext(context, sina::handle);
        last = sina;
    }

    /** The text of the last status uploaded to the stand-in mounted last, URL-decoded; null if none. */
    public static String lastUploadText() {
        return last.uploadText;
    }

    /** The size in bytes of that status's picture; -1 if none. */
    public static int lastUploadPictureSize() {
        byte[] picture = last.uploadPicture;
        return picture == null ? -1 : picture.length;
    }

    private SinaServer(String base) throws IOException, JSONException {
        this.base = base;
        JSONObject data = new JSONObject(new String(Files.readAllBytes(DATA.resolve("sina.json")),
                StandardCharsets.UTF_8));
        appKey = data.getJSONObject("app").getString("key");
        appSecret = data.getJSONObject("app").getString("secret");
        signin = data.getString("signin");
        JSONArray list = data.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject user = list.getJSONObject(i);
            users.put(user.getString("id"), user);
            pictures.add(user.getString("profile_image"));
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> params = new HashMap<String, String>();
            form(exchange.getRequestURI().getRawQuery(), params);
            if (type != null && type.startsWith(OAuth.FORM_ENCODED))
                form(new String(body, StandardCharsets.UTF_8), params);
            if (path.startsWith("/sinaimg/"))
                picture(exchange, path.substring("/sinaimg/".length()));
            else if (path.startsWith("/oauth/"))
                oauth(exchange, path.substring("/oauth/".length()), params);
            else
                api(exchange, path, params, type, body);
        } catch (JSONException | OAuthMessageSignerException | RuntimeException e) {
            text(exchange, 500, e.toString());
        }
    }

    private void oauth(HttpExchange exchange, String step, Map<String, String> params)
            throws IOException, OAuthMessageSignerException {
        Map<String, String> oauth = signed(exchange, params);
        if (step.equals("request_token")) {
            if (oauth == null || oauth.containsKey(OAuth.OAUTH_TOKEN) || !oauth.containsKey(OAuth.OAUTH_CALLBACK)) {
                text(exchange, 401, "signature invalid or callback missing");
                return;
            }
            Token request = new Token(hex(), false);
            request.callback = oauth.get(OAuth.OAUTH_CALLBACK);
            text(exchange, 200, issue(request) + "&oauth_callback_confirmed=true");
        } else if (step.equals("authorize") || step.equals("authenticate")) {
            // A browser's visit: no signature, the request token in the query.
            String key = params.get(OAuth.OAUTH_TOKEN);
            Token request = tokens.get(key);
            if (request == null || request.access) {
                text(exchange, 401, "unknown request token");
                return;
            }
            request.user = signin;
            request.verifier = hex();
            exchange.getResponseHeaders().set("Location", request.callback
                    + (request.callback.contains("?") ? "&" : "?") + "oauth_token=" + OAuth.percentEncode(key)
                    + "&oauth_verifier=" + request.verifier);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        } else if (step.equals("access_token")) {
            Token request = oauth == null ? null : tokens.get(oauth.get(OAuth.OAUTH_TOKEN));
            if (request == null || request.access || request.verifier == null
                    || !request.verifier.equals(oauth.get(OAuth.OAUTH_VERIFIER))) {
                text(exchange, 401, "signature, request token or verifier invalid");
                return;
            }
            tokens.remove(oauth.get(OAuth.OAUTH_TOKEN));
            Token access = new Token(hex(), true);
            access.user = request.user;
            text(exchange, 200, issue(access));
        } else {
            text(exchange, 404, "no such path");
        }
    }

    private void api(HttpExchange exchange, String path, Map<String, String> params, String type, byte[] body)
            throws IOException, JSONException, OAuthMessageSignerException {
        Map<String, String> oauth = signed(exchange, params);
        Token caller = oauth == null ? null : tokens.get(oauth.get(OAuth.OAUTH_TOKEN));
        if (caller == null || !caller.access) {
            error(exchange, 401, "signature or access token invalid");
            return;
        }
        String me = caller.user;
        if (path.equals("/users/show.json")) {
            // Only user_id is read here; Sina's users/show also takes id or screen_name.
            JSONObject user = users.get(params.get("user_id"));
            if (user == null)
                error(exchange, 400, "no such user");
            else
                json(exchange, 200, show(user));
        } else if (path.equals("/friendships/show.json")) {
            // Only target_id is read and the source is always the caller; Sina's friendships/show
            // also takes source_id and the screen-name forms.
            String target = params.get("target_id");
            if (!users.containsKey(target)) {
                error(exchange, 400, "no such user");
                return;
            }
            json(exchange, 200, new JSONObject().put("source", relation(me, target))
                    .put("target", relation(target, me)));
        } else if (path.equals("/friendships/create.json") || path.equals("/friendships/destroy.json")) {
            boolean create = path.equals("/friendships/create.json");
            // Only user_id is read here, where Sina's call also takes id or screen_name.
            String target = params.get("user_id");
            if (!users.containsKey(target) || target.equals(me)) {
                error(exchange, 400, "no such user");
            } else if (follows.contains(me + "\n" + target) == create) {
                error(exchange, 403, create ? "already followed" : "not followed");
            } else {
                if (create)
                    follows.add(me + "\n" + target);
                else
                    follows.remove(me + "\n" + target);
                add(users.get(target), "followers_count", create ? 1 : -1);
                add(users.get(me), "friends_count", create ? 1 : -1);
                json(exchange, 200, show(users.get(target)));
            }
        } else if (path.equals("/statuses/upload.json")) {
            Map<String, byte[]> parts = multipart(type, body);
            if (!parts.containsKey("status") || !parts.containsKey("pic")) {
                error(exchange, 400, "status and pic are needed");
                return;
            }
            // The app sends the text URL-encoded (SinaShareActivity), and the status reads decoded.
            uploadText = URLDecoder.decode(new String(parts.get("status"), StandardCharsets.UTF_8), "UTF-8");
            uploadPicture = parts.get("pic");
            JSONObject user = users.get(me);
            add(user, "statuses_count", 1);
            user.put("status", new JSONObject().put("text", uploadText));
            json(exchange, 200, new JSONObject().put("text", uploadText).put("user", show(user)));
        } else {
            error(exchange, 404, "no such path");
        }
    }

    /** A seed picture as application/octet-stream (for image/png the JVM's URL.getContent() gives no stream). */
    private void picture(HttpExchange exchange, String name) throws IOException {
        if (pictures.contains(name)) {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            send(exchange, 200, Files.readAllBytes(DATA.resolve(name)));
        } else {
            text(exchange, 404, "no such picture");
        }
    }

    /**
     * The request's OAuth parameters if they name the registered app and, when they name a token,
     * one issued here, and their HMAC-SHA1 signature, as signpost computes it over the method, address,
     * query, form body and OAuth parameters with the app's and the token's secrets, holds; null otherwise.
     */
    private Map<String, String> signed(HttpExchange exchange, Map<String, String> params)
            throws OAuthMessageSignerException {
        HttpParameters header = OAuth.oauthHeaderToParamsMap(exchange.getRequestHeaders().getFirst("Authorization"));
        Map<String, String> oauth = new HashMap<String, String>();
        for (String key : header.keySet())
            oauth.put(OAuth.percentDecode(key), header.getFirst(key, true));
        Token token = tokens.get(oauth.get(OAuth.OAUTH_TOKEN));
        if (!appKey.equals(oauth.get(OAuth.OAUTH_CONSUMER_KEY)) || !"HMAC-SHA1".equals(oauth.get(OAuth.OAUTH_SIGNATURE_METHOD))
                || oauth.containsKey(OAuth.OAUTH_TOKEN) && token == null)
            return null;

        HttpParameters all = new HttpParameters();
        for (Map<String, String> from : List.of(params, oauth))
            for (Map.Entry<String, String> entry : from.entrySet())
                all.put(entry.getKey(), entry.getValue(), true);
        HmacSha1MessageSigner signer = new HmacSha1MessageSigner();
        signer.setConsumerSecret(appSecret);
        signer.setTokenSecret(token == null ? "" : token.secret);
        String method = exchange.getRequestMethod();
        HttpRequest request = new UrlStringRequestAdapter("http://" + exchange.getRequestHeaders().getFirst("Host")
                + exchange.getRequestURI().getRawPath()) {
            @Override
            public String getMethod() {
                return method;
            }
        };
        return signer.sign(request, all).equals(oauth.get(OAuth.OAUTH_SIGNATURE)) ? oauth : null;
    }

    /** Keeps the token and gives the answer naming it and its secret. */
    private String issue(Token token) {
        String key = hex();
        tokens.put(key, token);
        return "oauth_token=" + key + "&oauth_token_secret=" + token.secret;
    }

    private String hex() {
        return String.format("%032x", new BigInteger(128, random));
    }

    /** How user stands to other: following (user follows other) and followed_by. */
    private JSONObject relation(String user, String other) throws JSONException {
        return new JSONObject().put("id", user).put("following", follows.contains(user + "\n" + other))
                .put("followed_by", follows.contains(other + "\n" + user));
    }

    /** The user as users/show gives it, the picture as an address here. */
    private JSONObject show(JSONObject user) throws JSONException {
        JSONObject shown = new JSONObject(user.toString());
        shown.put("profile_image_url", base + "sinaimg/" + shown.remove("profile_image"));
        return shown;
    }

    private static void add(JSONObject user, String count, int by) throws JSONException {
        user.put(count, user.getInt(count) + by);
    }

    private static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            into.put(OAuth.percentDecode(eq < 0 ? pair : pair.substring(0, eq)),
                    eq < 0 ? "" : OAuth.percentDecode(pair.substring(eq + 1)));
        }
    }

    /** The parts of a multipart/form-data body by name; empty for any other body. */
    private static Map<String, byte[]> multipart(String type, byte[] body) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0 || !type.startsWith("multipart/form-data"))
            return parts;
        // ISO-8859-1 keeps one char a byte, so a picture's bytes come back whole.
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split(Pattern.quote("--" + type.substring(at + "boundary=".length())))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = QUOTED.matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find() && name.group(1).equals("name") && part.endsWith("\r\n"))
                parts.put(name.group(2), part.substring(head + 4, part.length() - 2)
                        .getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException, JSONException {
        json(exchange, status, new JSONObject().put("error", message));
    }

    private static void json(HttpExchange exchange, int status, JSONObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange exchange, int status, String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
