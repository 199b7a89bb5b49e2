// Stand-in for the AppLinks SPI's service that finds and adds application links.
package com.atlassian.applinks.spi.link;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.applinks.spi.application.NonAppLinksApplicationType;

public interface MutatingApplicationLinkService {
	MutableApplicationLink getApplicationLink(ApplicationId id) throws TypeNotInstalledException;

	MutableApplicationLink addApplicationLink(ApplicationId id, NonAppLinksApplicationType type, ApplicationLinkDetails details);
}
