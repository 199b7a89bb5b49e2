// Stand-in for the plugin framework's installed plugin.
package com.atlassian.plugin;

public interface Plugin {
	PluginInformation getPluginInformation();
}
