// Stand-in for the AppLinks SPI's type of an application that has no AppLinks of its own.
package com.atlassian.applinks.spi.application;

import java.net.URI;

public interface NonAppLinksApplicationType {
	TypeId getId();

	String getI18nKey();

	URI getIconUrl();
}
