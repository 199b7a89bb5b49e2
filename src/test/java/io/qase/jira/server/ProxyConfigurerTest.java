package io.qase.jira.server;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ProxyConfigurerTest {
	private static final String QASE = "https://app.qase.io/";

	@Test
	public void callsToQaseGoThroughTheJvmProxyBeforeTheEnvironmentOne() {
		HttpClient client = configure(QASE,
				map("HTTPS_PROXY", "http://env-proxy:3128"),
				map("https.proxyHost", "jvm-proxy", "https.proxyPort", "8443", "https.proxyUser", "jira", "https.proxyPassword", "pw"));
		assertProxy(client, "jvm-proxy", 8443);
		assertCredentials(client, "jvm-proxy", 8443, "jira", "pw");
	}

	@Test
	public void environmentProxyTakesItsPortAndCredentialsFromTheUrl() {
		assertProxy(configure(QASE, map("https_proxy", "proxy"), map()), "proxy", 80);
		assertProxy(configure(QASE, map("HTTPS_PROXY", "https://proxy"), map()), "proxy", 443);
		assertProxy(configure(QASE, map(), map("https.proxyHost", "proxy")), "proxy", 443);
		HttpClient client = configure(QASE, map("HTTPS_PROXY", "http://bob:s3cret@proxy:3128"), map());
		assertCredentials(client, "proxy", 3128, "bob", "s3cret");
	}

	@Test
	public void bypassedHostsAndPlainHttpGoDirect() {
		assertProxy(configure(QASE, map(), map("https.proxyHost", "proxy", "http.nonProxyHosts", "localhost|*.qase.io")), null, -1);
		assertProxy(configure(QASE, map("HTTPS_PROXY", "http://proxy:3128", "NO_PROXY", "example.com, .qase.io:443"), map()), null, -1);
		assertProxy(configure(QASE, map("HTTPS_PROXY", "http://proxy:3128", "no_proxy", "*"), map()), null, -1);
		assertProxy(configure("http://app.qase.io/", map("HTTPS_PROXY", "http://proxy:3128"), map("https.proxyHost", "proxy")), null, -1);
		assertProxy(configure("https://qase.io.example.com/", map("NO_PROXY", "qase.io", "HTTPS_PROXY", "http://proxy:3128"), map()), "proxy", 3128);
	}

	private static HttpClient configure(String target, Map<String, String> env, Map<String, String> sys) {
		HttpClient client = new HttpClient();
		new ProxyConfigurer(env::get, sys::get).configure(client, target);
		return client;
	}

	private static void assertProxy(HttpClient client, String host, int port) {
		assertEquals(host, client.getHostConfiguration().getProxyHost());
		assertEquals(port, client.getHostConfiguration().getProxyPort());
	}

	private static void assertCredentials(HttpClient client, String host, int port, String user, String password) {
		UsernamePasswordCredentials credentials = (UsernamePasswordCredentials) client.getState().getProxyCredentials(new AuthScope(host, port));
		assertEquals(user, credentials.getUserName());
		assertEquals(password, credentials.getPassword());
	}

	private static Map<String, String> map(String... pairs) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}
}
