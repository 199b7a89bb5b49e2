// Stand-in for the Spring scanner's mark of a host component that a plugin imports.
package com.atlassian.plugin.spring.scanner.annotation.imports;

public @interface ComponentImport {
}
