// Stand-in for the AppLinks SPI's description of a linked application.
package com.atlassian.applinks.spi;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.auth.AuthenticationProvider;
import com.atlassian.applinks.spi.application.TypeId;

import java.net.URI;
import java.util.Set;

import org.osgi.framework.Version;

public interface Manifest {
	ApplicationId getId();

	String getName();

	TypeId getTypeId();

	String getVersion();

	Long getBuildNumber();

	URI getUrl();

	URI getIconUrl();

	URI getIconUri();

	Version getAppLinksVersion();

	Set<Class<? extends AuthenticationProvider>> getInboundAuthenticationTypes();

	Set<Class<? extends AuthenticationProvider>> getOutboundAuthenticationTypes();

	Boolean hasPublicSignup();
}
