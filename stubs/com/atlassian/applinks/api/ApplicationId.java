// Stand-in for the AppLinks API's application id: a value known by its text.
package com.atlassian.applinks.api;

public class ApplicationId {
	private final String id;

	public ApplicationId(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ApplicationId && id.equals(((ApplicationId) other).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
