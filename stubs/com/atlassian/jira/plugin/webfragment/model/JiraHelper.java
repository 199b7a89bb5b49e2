// Stand-in for Jira's helper that hands a web panel what the page shows, such as the issue.
package com.atlassian.jira.plugin.webfragment.model;

import java.util.Map;

public class JiraHelper {
	private final Map<String, Object> contextParams;

	public JiraHelper(Map<String, Object> contextParams) {
		this.contextParams = contextParams;
	}

	public Map<String, Object> getContextParams() {
		return contextParams;
	}
}
