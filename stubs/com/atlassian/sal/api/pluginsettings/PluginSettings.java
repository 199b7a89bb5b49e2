// Stand-in for SAL's stored plugin settings.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
	Object get(String key);

	Object put(String key, Object value);

	Object remove(String key);
}
