// Stand-in for the AppLinks API's authentication provider type.
package com.atlassian.applinks.api.auth;

public interface AuthenticationProvider {
}
