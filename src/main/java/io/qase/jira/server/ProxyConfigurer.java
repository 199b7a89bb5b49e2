/*
 * Chooses an HTTPS proxy for an outgoing call and applies its host, port and optional credentials
 * to an HttpClient 3 instance. configure first reads JVM system properties and reads environment
 * variables only when the properties give no proxy. Each source has its own bypass list:
 * http.nonProxyHosts globs for the properties, NO_PROXY suffixes for the environment. The
 * package-private constructor takes both lookups as functions, so values can be supplied without
 * touching the real process.
 */
package io.qase.jira.server;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.function.Function;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the standard HTTPS proxy configuration (JVM system properties first,
 * then process environment) and applies it to an Apache HttpClient 3 instance
 * used by the plugin for its server-to-server calls to Qase.
 */
public class ProxyConfigurer {
	private static final Logger log = LoggerFactory.getLogger(ProxyConfigurer.class);

	/**
	 * In the default constructor these are System.getenv and System.getProperty, which both return
	 * null for an unset name.
	 */
	private final Function<String, String> env;
	private final Function<String, String> sys;

	public ProxyConfigurer() {
		this(System::getenv, System::getProperty);
	}

	ProxyConfigurer(Function<String, String> env, Function<String, String> sys) {
		this.env = env;
		this.sys = sys;
	}

	/**
	 * Configures proxying on {@code client} for requests to {@code targetUrl}.
	 * Non-HTTPS targets and bypassed hosts are left untouched.
	 *
	 * @param client    client to configure (mutated in place)
	 * @param targetUrl target URL of the outgoing request
	 */
	public void configure(HttpClient client, String targetUrl) {
		URI target;
		try {
			target = new URI(targetUrl);
		} catch (URISyntaxException e) {
			return;
		}
		if (!"https".equalsIgnoreCase(target.getScheme())) {
			return;
		}
		String targetHost = target.getHost();
		if (targetHost == null) {
			return;
		}

		ProxySpec spec = fromSystemProperties(targetHost);
		// A null from the properties, whether because no proxy host is set or because the target
		// is in http.nonProxyHosts, falls through to the environment, so a host the properties
		// bypass can still get an environment proxy.
		if (spec == null) {
			spec = fromEnvironment(targetHost);
		}
		if (spec == null) {
			return;
		}

		client.getHostConfiguration().setProxy(spec.host, spec.port);
		// Credentials are scoped to the proxy host and port and set only for a non-empty user; a
		// null password becomes empty.
		if (spec.user != null && !spec.user.isEmpty()) {
			client.getState().setProxyCredentials(
					new AuthScope(spec.host, spec.port),
					new UsernamePasswordCredentials(spec.user, spec.password != null ? spec.password : ""));
		}
	}

	private ProxySpec fromSystemProperties(String targetHost) {
		String host = sys.apply("https.proxyHost");
		if (host == null || host.isEmpty()) {
			return null;
		}
		if (matchesNonProxyHosts(targetHost, sys.apply("http.nonProxyHosts"))) {
			return null;
		}
		// A missing or non-numeric https.proxyPort gives 443: "abc" gives 443, while " 8080 "
		// gives 8080 after trimming.
		int port = parsePort(sys.apply("https.proxyPort"), 443);
		return new ProxySpec(host, port, sys.apply("https.proxyUser"), sys.apply("https.proxyPassword"));
	}

	private ProxySpec fromEnvironment(String targetHost) {
		// NO_PROXY is checked before HTTPS_PROXY is read, and the upper-case name wins when both
		// are non-empty.
		if (matchesNoProxy(targetHost, firstNonEmpty(env.apply("NO_PROXY"), env.apply("no_proxy")))) {
			return null;
		}

		String proxyEnv = firstNonEmpty(env.apply("HTTPS_PROXY"), env.apply("https_proxy"));
		if (proxyEnv == null || proxyEnv.isEmpty()) {
			return null;
		}
		URI proxyUri;
		try {
			proxyUri = new URI(proxyEnv.contains("://") ? proxyEnv : "http://" + proxyEnv);
		} catch (URISyntaxException e) {
			log.warn("Invalid proxy URL in environment");
			return null;
		}
		String host = proxyUri.getHost();
		if (host == null || host.isEmpty()) {
			log.warn("Proxy URL has no host");
			return null;
		}

		int port = proxyUri.getPort();
		if (port == -1) {
			// With no explicit port, an https proxy URL gets 443 and any other scheme gets 80.
			port = "https".equalsIgnoreCase(proxyUri.getScheme()) ? 443 : 80;
		}
		String user = null;
		String password = null;
		String userInfo = proxyUri.getUserInfo();
		if (userInfo != null && !userInfo.isEmpty()) {
			// User info splits at the first colon, so u:p:q gives user u and password p:q; with no
			// colon the password is empty.
			int sep = userInfo.indexOf(':');
			user = sep >= 0 ? userInfo.substring(0, sep) : userInfo;
			password = sep >= 0 ? userInfo.substring(sep + 1) : "";
		}
		return new ProxySpec(host, port, user, password);
	}

	/** {@code NO_PROXY}: comma-separated hosts/domains, {@code *} matches all. */
	static boolean matchesNoProxy(String targetHost, String noProxy) {
		// Entries are trimmed and lower-cased, any :port suffix and one leading dot are dropped,
		// and the host then matches by equality or as a subdomain: .example.com:8443 matches
		// example.com and api.example.com but not badexample.com.
		if (noProxy == null || noProxy.isEmpty()) {
			return false;
		}
		String host = targetHost.toLowerCase(Locale.ROOT);
		for (String raw : noProxy.split(",")) {
			String entry = raw.trim().toLowerCase(Locale.ROOT);
			if (entry.isEmpty()) {
				continue;
			}
			if (entry.equals("*")) {
				return true;
			}
			int colon = entry.indexOf(':');
			if (colon >= 0) {
				entry = entry.substring(0, colon);
			}
			if (entry.startsWith(".")) {
				entry = entry.substring(1);
			}
			if (host.equals(entry) || host.endsWith("." + entry)) {
				return true;
			}
		}
		return false;
	}

	/** {@code http.nonProxyHosts}: {@code |}-separated glob patterns ({@code *} wildcard). */
	static boolean matchesNonProxyHosts(String targetHost, String pattern) {
		if (pattern == null || pattern.isEmpty()) {
			return false;
		}
		String host = targetHost.toLowerCase(Locale.ROOT);
		for (String raw : pattern.split("\\|")) {
			String p = raw.trim().toLowerCase(Locale.ROOT);
			if (p.isEmpty()) {
				continue;
			}
			// Only dot and star are translated, and matches tests the whole string: *.internal
			// becomes .*\.internal, which matches a.internal but not internal.
			String regex = p.replace(".", "\\.").replace("*", ".*");
			if (host.matches(regex)) {
				return true;
			}
		}
		return false;
	}

	private static int parsePort(String value, int defaultPort) {
		if (value == null || value.isEmpty()) {
			return defaultPort;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultPort;
		}
	}

	/**
	 * Returns the first argument that is neither null nor empty, or null if none is.
	 */
	private static String firstNonEmpty(String... values) {
		for (String v : values) {
			if (v != null && !v.isEmpty()) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Holds one resolved proxy; both creators ensure a non-empty host, while user and password may
	 * be null.
	 */
	private static final class ProxySpec {
		final String host;
		final int port;
		final String user;
		final String password;

		ProxySpec(String host, int port, String user, String password) {
			this.host = host;
			this.port = port;
			this.user = user;
			this.password = password;
		}
	}
}
