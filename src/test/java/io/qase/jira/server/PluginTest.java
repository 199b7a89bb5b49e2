package io.qase.jira.server;

import com.atlassian.applinks.internal.common.auth.oauth.ApplinksOAuth;
import com.atlassian.applinks.spi.application.ApplicationIdUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.function.UnaryOperator;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Jira;
import standin.Qase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The plugin over HTTP, in the stand-in Jira against the stand-in Qase. */
public class PluginTest {
	private static final String ADMIN = "/plugins/servlet/qase/admin";
	private static final String SECRET = "qase.jira.cloud.shared_secret";
	private static Qase qase;
	private Jira jira;

	@BeforeClass
	public static void startQase() throws Exception {
		qase = new Qase(0);
	}

	@Before
	public void startJira() throws Exception {
		jira = new Jira(0);
	}

	@Test
	public void adminPageSendsToLoginThenShowsTheForm() throws IOException {
		assertEquals(jira.url + "/login.jsp?os_destination=" + encode(jira.url + ADMIN), get(jira.url + ADMIN, false).getHeaderField("Location"));
		assertTrue(body(get(jira.url + ADMIN, true)).contains("name=\"qase_url\" value=\"https://app.qase.io/\""));
		HttpURLConnection user = get(jira.url + ADMIN + "?qase_url=" + encode(qase.url), false);
		user.setRequestProperty("Authorization", "Basic dXNlcjphbnk=");
		assertTrue(user.getHeaderField("Location").startsWith(jira.url + "/login.jsp"));
	}

	@Test
	public void connectLinksQase() throws Exception {
		String toQase = get(jira.url + ADMIN + "?qase_url=" + encode(qase.url), true).getHeaderField("Location");
		assertTrue(toQase.matches("\\Q" + qase.url + "apps/jira-server/init-install?state=\\E.+&jira_url=\\Q" + encode(jira.url) + "\\E"));
		assertEquals(jira.url + ADMIN, get(get(toQase, false).getHeaderField("Location"), true).getHeaderField("Location"));
		assertEquals(qase.url, jira.settings.get("qase.jira.cloud.qase_uri"));
		assertTrue(jira.settings.get(SECRET) instanceof String);
		assertEquals(qase.keys.getPublic(), jira.consumers.get("io.qase.jira.server").getPublicKey());
		assertEquals("io.qase.jira.server", jira.links.get(ApplicationIdUtil.generate(AdminServlet.QASE_DEFAULT_URI))
				.get(ApplinksOAuth.PROPERTY_INCOMING_CONSUMER_KEY));
	}

	@Test
	public void connectFailsOnWrongStateOrRefusedCode() throws IOException {
		assertEquals(404, connect(back -> back.replaceAll("state=[^&]+", "state=forged")).getResponseCode());
		assertTrue(body(connect(back -> back.replaceAll("code=[^&]+", "code=unknown"))).contains("Could not connect to Qase"));
		assertNull(jira.settings.get(SECRET));
	}

	@Test
	public void sidePanelShowsQaseOnceConnected() throws IOException {
		assertTrue(body(get(jira.url + "/browse/TEST-1", false)).contains("Configuration error"));
		connect(back -> back).getResponseCode();
		String version = jira.getPlugin(AdminServlet.PLUGIN_KEY).getPluginInformation().getVersion();
		String iframe = qase.url + "apps/jira-server/issue-panel?issue=TEST-7&token=" + jira.settings.get(SECRET) + "&version=" + version;
		assertTrue(body(get(jira.url + "/browse/TEST-7", false)).contains("<iframe src=\"" + iframe + "\""));
		assertTrue(body(get(iframe, false)).contains("TEST-7"));
	}

	/** Connects to the stand-in Qase, with what Qase sends back to Jira changed by {@code back}. */
	private HttpURLConnection connect(UnaryOperator<String> back) throws IOException {
		String toQase = get(jira.url + ADMIN + "?qase_url=" + encode(qase.url), true).getHeaderField("Location");
		return get(back.apply(get(toQase, false).getHeaderField("Location")), true);
	}

	private static HttpURLConnection get(String url, boolean signedIn) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		if (signedIn) {
			connection.setRequestProperty("Authorization", "Basic YWRtaW46YW55");
		}
		return connection;
	}

	private static String body(HttpURLConnection connection) throws IOException {
		return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	private static String encode(String text) throws IOException {
		return URLEncoder.encode(text, "UTF-8");
	}
}
