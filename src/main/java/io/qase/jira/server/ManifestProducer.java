/*
 * Answers the application links framework when it probes a remote URL: the status is always
 * available, and the manifest is a fixed description of the remote app. Only the id and the URL
 * depend on the probed URI. The id is generated from that URI, so probing the default URI gives
 * the same id AdminServlet uses, and the type id ties the manifest to ApplicationType. Both
 * authentication directions report OAuth only.
 */
package io.qase.jira.server;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.auth.AuthenticationProvider;
import com.atlassian.applinks.api.auth.types.OAuthAuthenticationProvider;
import com.atlassian.applinks.spi.Manifest;
import com.atlassian.applinks.spi.application.ApplicationIdUtil;
import com.atlassian.applinks.spi.application.TypeId;
import com.atlassian.applinks.spi.manifest.ApplicationStatus;

import java.net.URI;
import java.util.Collections;
import java.util.Set;

import org.osgi.framework.Version;

public class ManifestProducer implements com.atlassian.applinks.spi.manifest.ManifestProducer {
	@Override
	public ApplicationStatus getStatus(URI url) {
		return ApplicationStatus.AVAILABLE;
	}

	@Override
	public Manifest getManifest(URI url) {
		return new Manifest() {
			@Override
			public Long getBuildNumber() {
				// The build number and the version are constants and do not come from the remote
				// app.
				return 0L;
			}

			@Override
			public String getName() {
				return "Qase";
			}

			@Override
			public URI getIconUrl() {
				return URI.create("https://qase.io/images/logo.svg");
			}

			@Override
			public URI getIconUri() {
				return URI.create("https://qase.io/images/logo.svg");
			}

			@Override
			public ApplicationId getId() {
				return ApplicationIdUtil.generate(url);
			}

			@Override
			public Set<Class<? extends AuthenticationProvider>> getInboundAuthenticationTypes() {
				return Collections.singleton(OAuthAuthenticationProvider.class);
			}

			@Override
			public Set<Class<? extends AuthenticationProvider>> getOutboundAuthenticationTypes() {
				return Collections.singleton(OAuthAuthenticationProvider.class);
			}

			@Override
			public TypeId getTypeId() {
				return ApplicationType.TYPE_ID;
			}

			@Override
			public URI getUrl() {
				return url;
			}

			@Override
			public String getVersion() {
				return "1.0";
			}

			@Override
			public Boolean hasPublicSignup() {
				return false;
			}

			@Override
			public Version getAppLinksVersion() {
				// No applinks version is reported, so callers receive null.
				return null;
			}
		};
	}
}
