// Stand-in for AppLinks' OAuth link property names.
package com.atlassian.applinks.internal.common.auth.oauth;

public class ApplinksOAuth {
	public static final String PROPERTY_INCOMING_CONSUMER_KEY = "oauth.incoming.consumer.key";
}
