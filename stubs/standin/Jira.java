// Stand-in for Jira Server: loads the plugin from its atlassian-plugin.xml, serves it on loopback, and keeps the host services in memory.
package standin;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.spi.application.NonAppLinksApplicationType;
import com.atlassian.applinks.spi.link.ApplicationLinkDetails;
import com.atlassian.applinks.spi.link.MutableApplicationLink;
import com.atlassian.applinks.spi.link.MutatingApplicationLinkService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.oauth.Consumer;
import com.atlassian.oauth.serviceprovider.ServiceProviderConsumerStore;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jetty.server.HttpConnection;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Jira extends HttpServlet implements PluginSettingsFactory, UserManager, LoginUriProvider,
		ServiceProviderConsumerStore, MutatingApplicationLinkService, TemplateRenderer, PluginAccessor {
	private static final Logger log = LoggerFactory.getLogger(Jira.class);

	public final String url;
	public final Map<String, Object> settings = new HashMap<>();
	public final Map<String, Consumer> consumers = new HashMap<>();
	public final Map<ApplicationId, Map<String, Object>> links = new HashMap<>();
	private final Map<String, AbstractJiraContextProvider> issuePanels = new LinkedHashMap<>();
	private final VelocityEngine velocity = new VelocityEngine();
	private final String pluginKey;
	private final String pluginVersion;

	public static void main(String[] args) throws Exception {
		Qase qase = new Qase(Integer.getInteger("qase.port", 2991));
		Jira jira = new Jira(Integer.getInteger("jira.port", 2990));
		log.info("Jira at {}, Qase at {}", jira.url, qase.url);
	}

	public Jira(int port) throws Exception {
		velocity.setProperty("resource.loaders", "class");
		velocity.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
		velocity.init();

		Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(getClass().getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
		pluginKey = plugin.getAttribute("key");
		pluginVersion = child(plugin, "version").getTextContent();
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/jira");
		for (Element servlet : children(plugin, "servlet")) {
			context.addServlet(new ServletHolder((Servlet) module(servlet)), "/plugins/servlet" + child(servlet, "url-pattern").getTextContent());
		}
		for (Element panel : children(plugin, "web-panel")) {
			issuePanels.put(child(panel, "resource").getAttribute("location"), (AbstractJiraContextProvider) module(child(panel, "context-provider")));
		}
		ServletHolder pages = new ServletHolder(this);
		context.addServlet(pages, "/browse/*");
		context.addServlet(pages, "/login.jsp");

		Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		server.setHandler(context);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/jira";
	}

	/** A module's class, made through its @Inject constructor: this host serves each service it asks for. */
	private Object module(Element element) throws Exception {
		Constructor<?> constructor = Arrays.stream(Class.forName(element.getAttribute("class")).getConstructors())
				.filter(c -> c.isAnnotationPresent(Inject.class)).findFirst().get();
		return constructor.newInstance(Collections.nCopies(constructor.getParameterCount(), this).toArray());
	}

	private static Element[] children(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		Element[] elements = new Element[nodes.getLength()];
		for (int i = 0; i < elements.length; i++) {
			elements[i] = (Element) nodes.item(i);
		}
		return elements;
	}

	private static Element child(Element parent, String tag) {
		return children(parent, tag)[0];
	}

	/** The login page and the issue page. */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (request.getServletPath().equals("/login.jsp")) {
			if (!isSystemAdmin(getRemoteUser())) {
				response.setHeader("WWW-Authenticate", "Basic realm=\"Jira\"");
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			} else {
				response.sendRedirect(request.getParameter("os_destination"));
			}
			return;
		}
		String issueKey = request.getPathInfo().substring(1);
		JiraHelper helper = new JiraHelper(Collections.<String, Object>singletonMap("issue", (Issue) () -> issueKey));
		response.setContentType("text/html;charset=utf-8");
		Writer out = response.getWriter();
		out.write("<html><body><h1>" + issueKey + "</h1>\n");
		for (Map.Entry<String, AbstractJiraContextProvider> panel : issuePanels.entrySet()) {
			render(panel.getKey(), panel.getValue().getContextMap(null, helper), out);
		}
		out.write("</body></html>\n");
	}

	@Override
	public PluginSettings createGlobalSettings() {
		return new PluginSettings() {
			@Override
			public Object get(String key) {
				return settings.get(key);
			}

			@Override
			public Object put(String key, Object value) {
				return settings.put(key, value);
			}

			@Override
			public Object remove(String key) {
				return settings.remove(key);
			}
		};
	}

	/** Sign-in is not rebuilt: the user is the name in the request's Basic credentials, with any password; "admin" is the system administrator. */
	@Override
	public String getRemoteUser() {
		String authorization = HttpConnection.getCurrentConnection().getHttpChannel().getRequest().getHeader("Authorization");
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		return new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":")[0];
	}

	@Override
	public boolean isSystemAdmin(String username) {
		return "admin".equals(username);
	}

	@Override
	public URI getLoginUri(URI returnUri) {
		return URI.create("/jira/login.jsp?" + EncodingUtil.formUrlEncode(new NameValuePair[]{new NameValuePair("os_destination", returnUri.toString())}, "UTF-8"));
	}

	@Override
	public Consumer get(String key) {
		return consumers.get(key);
	}

	@Override
	public void put(Consumer consumer) {
		consumers.put(consumer.getKey(), consumer);
		log.info("OAuth consumer stored: {} ({})", consumer.getKey(), consumer.getName());
	}

	@Override
	public void remove(String key) {
		consumers.remove(key);
	}

	@Override
	public MutableApplicationLink getApplicationLink(ApplicationId id) {
		return links.containsKey(id) ? link(id) : null;
	}

	@Override
	public MutableApplicationLink addApplicationLink(ApplicationId id, NonAppLinksApplicationType type, ApplicationLinkDetails details) {
		links.put(id, new HashMap<>());
		log.info("Application link added: {} to {} at {}", id, details.getName(), details.getDisplayUrl());
		return link(id);
	}

	private MutableApplicationLink link(ApplicationId id) {
		return (key, value) -> {
			log.info("Application link {} changed: {} = {}", id, key, value);
			return links.get(id).put(key, value);
		};
	}

	@Override
	public void render(String templateName, Map<String, Object> context, Writer writer) {
		velocity.getTemplate(templateName, "UTF-8").merge(new VelocityContext(context), writer);
	}

	@Override
	public Plugin getPlugin(String key) {
		return key.equals(pluginKey) ? () -> () -> pluginVersion : null;
	}
}
