// Stand-in for the plugin framework's look-up of installed plugins.
package com.atlassian.plugin;

public interface PluginAccessor {
	Plugin getPlugin(String key);
}
