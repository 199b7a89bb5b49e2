// Stand-in for SAL's source of plugin settings.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
	PluginSettings createGlobalSettings();
}
