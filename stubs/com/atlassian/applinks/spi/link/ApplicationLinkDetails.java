// Stand-in for the AppLinks SPI's details of a new application link, kept as the builder is given them.
package com.atlassian.applinks.spi.link;

import java.net.URI;

public class ApplicationLinkDetails {
	private String name;
	private URI displayUrl;
	private boolean primary;

	public static Builder builder() {
		return new Builder();
	}

	public String getName() {
		return name;
	}

	public URI getDisplayUrl() {
		return displayUrl;
	}

	public static class Builder {
		private final ApplicationLinkDetails details = new ApplicationLinkDetails();

		public Builder name(String name) {
			details.name = name;
			return this;
		}

		public Builder displayUrl(URI displayUrl) {
			details.displayUrl = displayUrl;
			return this;
		}

		public Builder isPrimary(boolean primary) {
			details.primary = primary;
			return this;
		}

		public ApplicationLinkDetails build() {
			return details;
		}
	}
}
