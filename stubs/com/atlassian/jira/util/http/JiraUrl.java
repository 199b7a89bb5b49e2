// Stand-in for Jira's helper that tells the base URL of the Jira a request came to.
package com.atlassian.jira.util.http;

import javax.servlet.http.HttpServletRequest;

public class JiraUrl {
	public static String constructBaseUrl(HttpServletRequest request) {
		int port = request.getServerPort();
		boolean defaultPort = port == ("https".equals(request.getScheme()) ? 443 : 80);
		return request.getScheme() + "://" + request.getServerName() + (defaultPort ? "" : ":" + port) + request.getContextPath();
	}
}
