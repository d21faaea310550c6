// Stand-in for Twitter's API server, which can't be reached here: HTTPS on this machine's loopback,
// port 443, serving only what ASE_Twitter and scribe's TwitterApi call. stubs/hosts points
// api.twitter.com here; its key store is the trust store that the build makes (see pom.xml).
package twitterapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TwitterApiServer {

	/** Each request served and what it recorded, in order. */
	public static final List<String> recorded = Collections.synchronizedList(new ArrayList<String>());

	private static HttpsServer server;
	private static final Map<String, String> callbacks = new ConcurrentHashMap<>(); // request token -> oauth_callback
	private static final Map<String, String[]> verified = new ConcurrentHashMap<>(); // request token -> verifier, name
	private static final Map<String, String> people = new ConcurrentHashMap<>(); // access token -> name

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", TwitterApiServer::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "twitter-standin");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	private static void record(String line) {
		recorded.add(line);
		System.out.println("Twitter server: " + line);
	}

	private static void parse(String form, Map<String, String> into) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Map<String, String> params = new HashMap<>();
		parse(query, params);
		if (contentType.startsWith("application/x-www-form-urlencoded"))
			parse(new String(body, StandardCharsets.UTF_8), params);
		// OAuth 1.0a parameters come in the Authorization header: OAuth k="v", k="v"
		Map<String, String> oauth = new HashMap<>();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.startsWith("OAuth "))
			parse(authorization.substring(6).replaceAll("\"?,\\s*", "&").replace("=\"", "=").replaceAll("\"$", ""), oauth);
		// Callers are known by oauth_token alone and oauth_signature is never checked, whereas
		// Twitter rejects a wrongly signed request with 401.
		String person = people.get(String.valueOf(oauth.get("oauth_token")));

		int code = 200;
		String reply = "";
		String location = null;
		switch (method + " " + path) {
		case "POST /oauth/request_token": {
			// Any consumer key gets a request token here; Twitter answers 401 to an unknown key.
			String token = UUID.randomUUID().toString();
			callbacks.put(token, oauth.get("oauth_callback"));
			reply = "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true";
			break;
		}
		case "GET /oauth/authorize":
		case "POST /oauth/authorize": {
			String token = params.get("oauth_token");
			String callback = token == null ? null : callbacks.get(token);
			// The name from the form is taken as the account, with no password, where Twitter's
			// sign-in checks the account's credentials.
			String name = params.get("name");
			if (callback == null) {
				code = 404;
			} else if (params.containsKey("deny")) {
				callbacks.remove(token);
				location = callback + "?denied=" + token;
			} else if (name != null && !name.isEmpty()) {
				String verifier = UUID.randomUUID().toString();
				callbacks.remove(token);
				verified.put(token, new String[] { verifier, name });
				location = callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier;
			} else {
				reply = "<html><head><title>Sign in</title></head><body><form method=\"post\">"
						+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
						+ "Name <input name=\"name\"> <input type=\"submit\" value=\"Sign in\">"
						+ " <input type=\"submit\" name=\"deny\" value=\"Refuse\"></form></body></html>";
			}
			break;
		}
		case "POST /oauth/access_token": {
			String[] pending = verified.remove(String.valueOf(oauth.get("oauth_token")));
			if (pending == null || !pending[0].equals(oauth.get("oauth_verifier"))) {
				code = 401;
			} else {
				String token = UUID.randomUUID().toString();
				people.put(token, pending[1]);
				reply = "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID();
			}
			break;
		}
		case "GET /1.1/account/verify_credentials.json":
			// Only the name comes back, where Twitter returns the whole account object.
			if (person == null)
				code = 401;
			else
				reply = "{\"name\":\"" + person + "\"}";
			break;
		case "POST /1.1/friendships/create.json": {
			String screenName = params.get("screen_name");
			if (person == null) {
				code = 401;
			} else if (screenName == null || screenName.isEmpty()) {
				code = 404;
			} else {
				record(person + " follows " + screenName);
				reply = "{\"screen_name\":\"" + screenName + "\",\"following\":true}";
			}
			break;
		}
		case "POST /1.1/statuses/update_with_media.json":
			// The status and image are only recorded and the reply is empty, whereas Twitter
			// publishes the tweet and returns it as JSON.
			if (person == null)
				code = 401;
			else
				recordUpdate(person, contentType, body);
			break;
		default:
			code = 404;
		}

		if (location != null) {
			code = 302;
			exchange.getResponseHeaders().set("Location", location);
		}
		record(method + " " + path + (query == null ? "" : "?" + query) + (person == null ? "" : " signed by " + person) + " -> " + code);
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	/**
	 * Reads the multipart body: the "status" part's text and the "media[]" part's byte count. As
	 * multipart/form-data asks, only parts whose disposition is form-data are fields.
	 */
	private static void recordUpdate(String person, String contentType, byte[] body) {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String status = null;
		int imageBytes = -1;
		for (String part : text.split(Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0)
				continue;
			String headers = part.substring(0, headersEnd);
			if (!headers.contains("Content-Disposition: form-data;"))
				continue;
			String content = part.substring(headersEnd + 4, part.length() - 2); // less the closing CRLF
			if (headers.contains("name=\"status\""))
				status = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			else if (headers.contains("name=\"media[]\""))
				imageBytes = content.length();
		}
		record(person + " posted \"" + status + "\" with an image of " + imageBytes + " bytes");
	}
}
