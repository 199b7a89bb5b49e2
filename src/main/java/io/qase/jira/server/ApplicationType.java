/*
 * Describes the type of the application link that AdminServlet creates: a fixed type id, which
 * ManifestProducer also reports, the i18n key for its name, and an icon URI.
 */
package io.qase.jira.server;

import com.atlassian.applinks.spi.application.NonAppLinksApplicationType;
import com.atlassian.applinks.spi.application.TypeId;

import java.net.URI;

public class ApplicationType implements NonAppLinksApplicationType {
    final static TypeId TYPE_ID = new TypeId("qase");

    @Override
    public TypeId getId() {
        return TYPE_ID;
    }

    @Override
    public String getI18nKey() {
        return "qase.apptype";
    }

    @Override
    public URI getIconUrl() {
        return URI.create("https://qase.io/images/logo.svg");
    }
}
