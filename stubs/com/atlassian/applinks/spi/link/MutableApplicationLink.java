// Stand-in for the AppLinks SPI's application link that takes properties.
package com.atlassian.applinks.spi.link;

public interface MutableApplicationLink {
	Object putProperty(String key, Object value);
}
