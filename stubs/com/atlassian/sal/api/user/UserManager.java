// Stand-in for SAL's user manager: the name of the user signed in to this request, or null, and whether a user is a system administrator.
package com.atlassian.sal.api.user;

public interface UserManager {
	String getRemoteUser();

	boolean isSystemAdmin(String username);
}
