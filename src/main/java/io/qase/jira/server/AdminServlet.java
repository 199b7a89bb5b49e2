/*
 * Handles an admin-only GET endpoint that links this Jira instance to a remote service through a
 * redirect-and-callback handshake. A request without qase_url renders the admin template with the
 * stored or default service URI. A request with qase_url but no state creates a random state,
 * stores it and redirects to the service's install-init page. A callback whose state matches the
 * stored one, which is then removed, has getCredentials exchange its code for a public key and
 * token, and createIncomingAppLink registers an OAuth consumer and application link. Every
 * persisted value lives in one global settings object under keys prefixed with PLUGIN_KEY.
 */
package io.qase.jira.server;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.applinks.internal.common.auth.oauth.ApplinksOAuth;
import com.atlassian.applinks.spi.application.ApplicationIdUtil;
import com.atlassian.applinks.spi.link.ApplicationLinkDetails;
import com.atlassian.applinks.spi.link.MutableApplicationLink;
import com.atlassian.applinks.spi.link.MutatingApplicationLinkService;
import com.atlassian.jira.util.http.JiraUrl;
import com.atlassian.oauth.Consumer;
import com.atlassian.oauth.serviceprovider.ServiceProviderConsumerStore;
import com.atlassian.oauth.util.RSAKeys;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminServlet extends HttpServlet {
	public final static URI QASE_DEFAULT_URI = URI.create("https://app.qase.io/");
	public final static String PLUGIN_KEY = "qase.jira.cloud";
	private final static String CONSUMER_NAME = "Qase.io";
	private final static String CONSUMER_KEY = "io.qase.jira.server";
	private final static String DESCRIPTION = "";
	/**
	 * The link id is derived from the default URI, so createIncomingAppLink finds or creates the
	 * same link whatever URI the admin enters.
	 */
	private final static ApplicationId APP_ID = ApplicationIdUtil.generate(QASE_DEFAULT_URI);
	private final static Logger log = LoggerFactory.getLogger(AdminServlet.class);

	@ComponentImport
	private final UserManager userManager;

	@ComponentImport
	private final LoginUriProvider loginUriProvider;

	@ComponentImport
	private final PluginSettingsFactory pluginSettingsFactory;

	@ComponentImport
	private final ServiceProviderConsumerStore consumerStore;

	@ComponentImport
	private final MutatingApplicationLinkService applicationLinkService;

	@ComponentImport
	private final TemplateRenderer renderer;

	@ComponentImport
	private final PluginAccessor pluginAccessor;

	/**
	 * Global settings, shared in effect with SidePanelContext, which reads the same prefixed keys
	 * shared_secret and qase_uri.
	 */
	private final PluginSettings settings;
	private final ProxyConfigurer proxyConfigurer;

	@Inject
	public AdminServlet(
			UserManager userManager,
			LoginUriProvider loginUriProvider,
			PluginSettingsFactory pluginSettingsFactory,
			ServiceProviderConsumerStore consumerStore,
			MutatingApplicationLinkService applicationLinkService,
			TemplateRenderer renderer,
			PluginAccessor pluginAccessor
	) {
		// Built directly rather than injected, so it reads the JVM system properties and process
		// environment.
		this.proxyConfigurer = new ProxyConfigurer();
		this.userManager = userManager;
		this.loginUriProvider = loginUriProvider;
		this.pluginSettingsFactory = pluginSettingsFactory;
		this.consumerStore = consumerStore;
		this.applicationLinkService = applicationLinkService;
		this.renderer = renderer;
		this.pluginAccessor = pluginAccessor;

		this.settings = this.pluginSettingsFactory.createGlobalSettings();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String user = userManager.getRemoteUser();
		// Anonymous users and non-system-admins go to login with the current URL, so after logging
		// in they return to this same request with its query string.
		if (user == null || !userManager.isSystemAdmin(user)) {
			redirectToLogin(request, response);
			return;
		}

		String state = request.getParameter("state");
		String qaseURIParam = request.getParameter("qase_url");
		// Without qase_url this is the plain settings page: the form shows the stored URI, or the
		// default when nothing is stored yet.
		if (qaseURIParam == null) {
			Object uri = setting("qase_uri");

			Map<String, Object> ctx = new HashMap<String, Object>() {{
				put("qase_uri", (uri != null ? uri : QASE_DEFAULT_URI).toString());
			}};

			response.setContentType("text/html;charset=utf-8");
			renderer.render("templates/admin.vm", ctx, response.getWriter());
			return;
		}
		URI qaseURI;
		try {
			// A malformed qase_url, for example one containing a space such as "a b", falls back
			// to the default URI rather than failing.
			qaseURI = new URI(qaseURIParam);
		} catch (URISyntaxException e) {
			qaseURI = QASE_DEFAULT_URI;
		}

		// Check if state is set
		if (state == null || state.equals("")) {
			// First leg: redirectToQase stores a fresh state and sends the browser away; a later
			// request carrying that state and a code continues below.
			redirectToQase(qaseURI.toString(), request, response);
			return;
		}

		// Check state correctness
		if (!state.equals(setting("state"))) {
			// A mismatch answers 404, and so does the case where no state was ever stored, so the
			// callback cannot proceed.
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// The state is removed before the exchange, so each state value is accepted at most once,
		// even if the exchange below fails.
		forget("state");

		Map<String, String> credentials;
		String code = request.getParameter("code");
		try {
			// The order matters: credentials are fetched first, and the URI and token are stored
			// only on success, because createIncomingAppLink reads qase_uri back through
			// getQaseURI.
			credentials = getCredentials(qaseURI.toString(), code);

			store("qase_uri", qaseURI.toString());
			store("shared_secret", credentials.get("token"));
			createIncomingAppLink(credentials.get("pub"));
		} catch (Exception e) {
			// Any failure in the fetch, the parsing or the link creation renders the settings page
			// with the error flag; values stored before the failure stay in settings.
			log.error("Authorisation failed", e);
			Object uri = setting("qase_uri");

			Map<String, Object> ctx = new HashMap<String, Object>() {{
				put("qase_uri", (uri != null ? uri : QASE_DEFAULT_URI).toString());
				put("error", true);
			}};

			response.setContentType("text/html;charset=utf-8");
			renderer.render("templates/admin.vm", ctx, response.getWriter());
			return;
		}

		response.sendRedirect(request.getParameter("redirect"));
	}

	private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// getRequestURL returns the address without its query, so the query string is appended to
		// rebuild the full URL handed to the login provider.
		StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null) {
			builder.append("?");
			builder.append(request.getQueryString());
		}
		URI uri = URI.create(builder.toString());
		response.sendRedirect(loginUriProvider.getLoginUri(uri).toASCIIString());
	}

	private void redirectToQase(String qaseUrl, HttpServletRequest request, HttpServletResponse response) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			SecureRandom random = new SecureRandom();
			byte[] seed = new byte[16];
			random.nextBytes(seed);

			// The state is the MD5 digest of 16 random bytes, Base64-encoded: 16 digest bytes
			// encode to 24 characters, including padding.
			byte[] digest = md.digest(seed);
			String state = new String(Base64.getEncoder().encode(digest));
			// Stored before redirecting so the callback can compare against it; a newer call
			// overwrites any earlier pending state.
			store("state", state);

			// The trailing slash is stripped, so "host/" and "host" both lead to
			// host/apps/jira-server/init-install; the state and this Jira's base URL are
			// form-encoded as query parameters.
			response.sendRedirect(qaseUrl.replaceAll("/$", "")
					+ "/apps/jira-server/init-install?" + EncodingUtil.formUrlEncode(new NameValuePair[]{
					new NameValuePair("state", state),
					new NameValuePair("jira_url", JiraUrl.constructBaseUrl(request))
			}, "UTF-8"));
		} catch (NoSuchAlgorithmException | IOException ignored) {
		}
	}

	/**
	 * Makes a blocking GET to the token endpoint with the one-time code and a plugin-version
	 * header, and returns a map with keys pub and token taken from the JSON body.
	 */
	private Map<String, String> getCredentials(String url, String code) throws IOException {
		HttpClient client = new HttpClient();
		// Proxy settings are applied before the call, using the target URL to decide whether to
		// bypass the proxy.
		proxyConfigurer.configure(client, url);
		HttpMethod method = new GetMethod(url.replaceAll("/$", ""));
		// setPath replaces whatever path the URL had, so a qase_url such as host/base still calls
		// host/apps/jira-server/install/token.
		method.setPath("/apps/jira-server/install/token");
		method.setQueryString(new NameValuePair[]{new NameValuePair("code", code)});
		method.addRequestHeader("X-Qase-Jira-Plugin", pluginAccessor
				.getPlugin(PLUGIN_KEY)
				.getPluginInformation()
				.getVersion());
		client.executeMethod(method);
		// Any status other than 200 counts as failure, and doGet's catch turns it into the error
		// page.
		if (method.getStatusCode() != HttpStatus.SC_OK) {
			throw new RuntimeException("Authorisation failed");
		}
		String resp = method.getResponseBodyAsString();
		// A missing pub or token field makes json.get return null, and the chained getAsString
		// then throws, which also ends on the error page.
		JsonObject json = new JsonParser().parse(resp).getAsJsonObject();

		return new HashMap<String, String>() {{
			put("pub", json.get("pub").getAsString());
			put("token", json.get("token").getAsString());
		}};
	}

	/**
	 * Ensures one application link exists under APP_ID, replaces the OAuth consumer under
	 * CONSUMER_KEY with one built from the received key, and ties the two through the link's
	 * incoming-consumer property.
	 */
	private void createIncomingAppLink(String pubkey) throws NoSuchAlgorithmException, InvalidKeySpecException {
		MutableApplicationLink link = null;
		try {
			// A link type that is not installed is treated the same as having no link, so a new
			// link is added.
			link = applicationLinkService.getApplicationLink(APP_ID);
		} catch (TypeNotInstalledException ignored) {
		}

		// Reads the URI that doGet stored just before; it serves both as the new link's display
		// URL and as the consumer callback.
		URI storedQaseUri = getQaseURI();
		// An existing link is reused as is, so its display URL keeps its first value even if the
		// admin later enters a different URI.
		if (link == null) {
			ApplicationLinkDetails details = ApplicationLinkDetails.builder()
					.displayUrl(storedQaseUri)
					.isPrimary(true)
					.name(CONSUMER_NAME)
					.build();

			link = applicationLinkService.addApplicationLink(APP_ID, new ApplicationType(), details);
		}

		// The old consumer is removed before put, so the new public key replaces it; running the
		// install again therefore rotates the key.
		Consumer consumer = consumerStore.get(CONSUMER_KEY);
		if (consumer != null) {
			consumerStore.remove(CONSUMER_KEY);
		}

		consumer = Consumer.key(CONSUMER_KEY)
				.name(CONSUMER_NAME)
				.publicKey(RSAKeys.fromPemEncodingToPublicKey(new String(Base64.getDecoder().decode(pubkey))))
				.description(DESCRIPTION)
				.callback(storedQaseUri)
				.twoLOAllowed(false)
				.executingTwoLOUser(null)
				.twoLOImpersonationAllowed(false)
				.threeLOAllowed(true)
				.build();

		consumerStore.put(consumer);

		link.putProperty(ApplinksOAuth.PROPERTY_INCOMING_CONSUMER_KEY, consumer.getKey());
	}

	/**
	 * A missing value and an empty value both fall back to the default URI.
	 */
	private URI getQaseURI() {
		String url = (String) setting("qase_uri");
		if (url == null || url.equals("")) {
			return QASE_DEFAULT_URI;
		}

		return URI.create(url);
	}

	/**
	 * Keys are namespaced with the plugin key, so setting("state") reads qase.jira.cloud.state.
	 */
	private Object setting(String key) {
		return settings.get(String.format("%s.%s", PLUGIN_KEY, key));
	}

	private void store(String key, Object data) {
		settings.put(String.format("%s.%s", PLUGIN_KEY, key), data);
	}

	private void forget(String key) {
		settings.remove(String.format("%s.%s", PLUGIN_KEY, key));
	}
}
