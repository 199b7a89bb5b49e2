// Stand-in for the AppLinks SPI's status of a linked application.
package com.atlassian.applinks.spi.manifest;

public enum ApplicationStatus {
	AVAILABLE
}
