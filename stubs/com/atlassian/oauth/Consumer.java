// Stand-in for the OAuth API's consumer, kept as the builder is given it.
package com.atlassian.oauth;

import java.net.URI;
import java.security.PublicKey;

public class Consumer {
	private final String key;
	private String name;
	private String description;
	private PublicKey publicKey;
	private URI callback;
	private String executingTwoLOUser;
	private boolean twoLOAllowed;
	private boolean twoLOImpersonationAllowed;
	private boolean threeLOAllowed;

	private Consumer(String key) {
		this.key = key;
	}

	public static Builder key(String key) {
		return new Builder(new Consumer(key));
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public static class Builder {
		private final Consumer consumer;

		private Builder(Consumer consumer) {
			this.consumer = consumer;
		}

		public Builder name(String name) {
			consumer.name = name;
			return this;
		}

		public Builder description(String description) {
			consumer.description = description;
			return this;
		}

		public Builder publicKey(PublicKey publicKey) {
			consumer.publicKey = publicKey;
			return this;
		}

		public Builder callback(URI callback) {
			consumer.callback = callback;
			return this;
		}

		public Builder twoLOAllowed(boolean allowed) {
			consumer.twoLOAllowed = allowed;
			return this;
		}

		public Builder executingTwoLOUser(String user) {
			consumer.executingTwoLOUser = user;
			return this;
		}

		public Builder twoLOImpersonationAllowed(boolean allowed) {
			consumer.twoLOImpersonationAllowed = allowed;
			return this;
		}

		public Builder threeLOAllowed(boolean allowed) {
			consumer.threeLOAllowed = allowed;
			return this;
		}

		public Consumer build() {
			return consumer;
		}
	}
}
