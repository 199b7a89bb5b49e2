// Stand-in for Jira's issue.
package com.atlassian.jira.issue;

public interface Issue {
	String getKey();
}
