// Stand-in for the AppLinks SPI's application type id.
package com.atlassian.applinks.spi.application;

public class TypeId {
	private final String id;

	public TypeId(String id) {
		this.id = id;
	}

	public String get() {
		return id;
	}
}
