// Stand-in for the Qase server: the Jira plugin's install handshake and the issue panel page, in memory, on loopback.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.util.EncodingUtil;

public class Qase {
	private static final String JIRA_ADMIN = "/plugins/servlet/qase/admin";

	public final String url;
	public final KeyPair keys;
	private final Set<String> codes = new HashSet<>();
	private final Set<String> tokens = new HashSet<>();
	private final SecureRandom random = new SecureRandom();

	public Qase(int port) throws IOException, NoSuchAlgorithmException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/apps/jira-server/", this::handle);
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/";
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
		}
		String path = exchange.getRequestURI().getPath();
		String state = query.get("state");
		String jira = query.get("jira_url");
		String body = "";
		int status = 404;
		exchange.getResponseHeaders().set("Content-Type", "text/html;charset=utf-8");
		if (path.endsWith("/init-install")) {
			status = 400;
			if (state != null && jira != null) {
				status = 302;
				exchange.getResponseHeaders().set("Location", jira + JIRA_ADMIN + "?" + EncodingUtil.formUrlEncode(new NameValuePair[]{
						new NameValuePair("qase_url", url),
						new NameValuePair("state", state),
						new NameValuePair("code", issue(codes)),
						new NameValuePair("redirect", jira + JIRA_ADMIN)
				}, "UTF-8"));
			}
		} else if (path.endsWith("/install/token")) {
			status = 403;
			if (exchange.getRequestHeaders().containsKey("X-Qase-Jira-Plugin") && codes.remove(query.get("code"))) {
				status = 200;
				String pem = "-----BEGIN PUBLIC KEY-----\n"
						+ Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(keys.getPublic().getEncoded())
						+ "\n-----END PUBLIC KEY-----\n";
				body = "{\"pub\":\"" + Base64.getEncoder().encodeToString(pem.getBytes(StandardCharsets.UTF_8))
						+ "\",\"token\":\"" + issue(tokens) + "\"}";
				exchange.getResponseHeaders().set("Content-Type", "application/json");
			}
		} else if (path.endsWith("/issue-panel")) {
			status = 403;
			if (tokens.contains(query.get("token"))) {
				status = 200;
				body = "<html><body><p>Qase test cases of " + query.getOrDefault("issue", "").replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>";
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** A fresh random value, kept in {@code issued}. */
	private String issue(Set<String> issued) {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		String value = Base64.getUrlEncoder().encodeToString(bytes);
		issued.add(value);
		return value;
	}
}
