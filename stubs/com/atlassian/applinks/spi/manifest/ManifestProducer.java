// Stand-in for the AppLinks SPI's producer of manifests for an application type.
package com.atlassian.applinks.spi.manifest;

import com.atlassian.applinks.spi.Manifest;

import java.net.URI;

public interface ManifestProducer {
	Manifest getManifest(URI url);

	ApplicationStatus getStatus(URI url);
}
