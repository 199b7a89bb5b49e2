// Stand-in for the AppLinks SPI's application id helper: one id for each URL.
package com.atlassian.applinks.spi.application;

import com.atlassian.applinks.api.ApplicationId;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ApplicationIdUtil {
	public static ApplicationId generate(URI url) {
		return new ApplicationId(UUID.nameUUIDFromBytes(url.toString().getBytes(StandardCharsets.UTF_8)).toString());
	}
}
