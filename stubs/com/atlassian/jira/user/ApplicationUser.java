// Stand-in for Jira's user.
package com.atlassian.jira.user;

public interface ApplicationUser {
}
