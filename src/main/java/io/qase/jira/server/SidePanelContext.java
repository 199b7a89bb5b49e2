/*
 * Builds the template context for an issue side panel from the global settings that AdminServlet
 * writes: the stored shared secret as token, the issue key, the stored or default service URL, and
 * the plugin version. A missing secret adds an error entry, but the map is still filled.
 */
package io.qase.jira.server;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class SidePanelContext extends AbstractJiraContextProvider {
	@ComponentImport
	private final PluginSettingsFactory pluginSettingsFactory;

	@ComponentImport
	private final PluginAccessor pluginAccessor;

	@Inject
	public SidePanelContext(
			PluginSettingsFactory pluginSettingsFactory,
            PluginAccessor pluginAccessor
	) {
		this.pluginSettingsFactory = pluginSettingsFactory;
		this.pluginAccessor = pluginAccessor;
	}

	@Override
	public Map<String, Object> getContextMap(ApplicationUser applicationUser, JiraHelper jiraHelper) {
		return new HashMap<String, Object>() {{
			// Settings are created afresh for each read, and keys follow AdminServlet's prefix, so
			// this reads qase.jira.cloud.shared_secret.
			Object token = pluginSettingsFactory.createGlobalSettings().get(String.format("%s.shared_secret", AdminServlet.PLUGIN_KEY));
			if (token == null) {
				put("error", "Configuration error");
			}

			// token is put even when it is null, so the template receives the key with a null
			// value.
			put("token", token);

			// The issue is read from the web fragment's context parameters under the key issue and
			// cast to Issue to get its key.
			Issue currentIssue = (Issue) jiraHelper.getContextParams().get("issue");

			put("issueKey", currentIssue.getKey());
			String url = AdminServlet.QASE_DEFAULT_URI.toString();
			// The same fallback as AdminServlet.getQaseURI: a null or empty stored value gives the
			// default URI.
			String savedUrl = (String) pluginSettingsFactory.createGlobalSettings().get(String.format("%s.qase_uri", AdminServlet.PLUGIN_KEY));
			if (savedUrl != null && !savedUrl.equals("")) {
				url = savedUrl;
			}

			put("qaseUrl", url);
			put("version", pluginAccessor
					.getPlugin(AdminServlet.PLUGIN_KEY)
					.getPluginInformation()
					.getVersion());
		}};
	}
}
