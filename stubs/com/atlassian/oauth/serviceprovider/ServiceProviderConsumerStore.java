// Stand-in for the OAuth service provider's store of consumers, by key.
package com.atlassian.oauth.serviceprovider;

import com.atlassian.oauth.Consumer;

public interface ServiceProviderConsumerStore {
	Consumer get(String key);

	void put(Consumer consumer);

	void remove(String key);
}
