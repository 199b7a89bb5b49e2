// Stand-in for SAL's user manager: the name of the user signed in to this request, or null.
package com.atlassian.sal.api.user;

public interface UserManager {
	String getRemoteUser();
}
