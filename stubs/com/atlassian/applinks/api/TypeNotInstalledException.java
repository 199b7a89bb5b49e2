// Stand-in for the AppLinks API's exception for a link whose application type is not installed.
package com.atlassian.applinks.api;

public class TypeNotInstalledException extends Exception {
}
