// Stand-in for Jira's base of the context providers of web panels.
package com.atlassian.jira.plugin.webfragment.contextproviders;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

public abstract class AbstractJiraContextProvider {
	public abstract Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper);
}
