// Stand-in for the AppLinks API's OAuth authentication provider type.
package com.atlassian.applinks.api.auth.types;

import com.atlassian.applinks.api.auth.AuthenticationProvider;

public interface OAuthAuthenticationProvider extends AuthenticationProvider {
}
