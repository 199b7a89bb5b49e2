// Stand-in for the plugin framework's plugin-info of a plugin.
package com.atlassian.plugin;

public interface PluginInformation {
	String getVersion();
}
