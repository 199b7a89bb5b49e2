package io.qase.jira.server;

import com.atlassian.applinks.spi.Manifest;
import com.atlassian.applinks.spi.application.ApplicationIdUtil;
import com.atlassian.applinks.spi.manifest.ApplicationStatus;

import java.net.URI;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ManifestProducerTest {
	@Test
	public void describesTheQaseAtTheGivenUrl() {
		URI url = URI.create("https://qase.example.test/");
		ManifestProducer producer = new ManifestProducer();
		Manifest manifest = producer.getManifest(url);
		assertEquals(url, manifest.getUrl());
		assertEquals(ApplicationIdUtil.generate(url), manifest.getId());
		assertEquals("qase", manifest.getTypeId().get());
		assertEquals(ApplicationStatus.AVAILABLE, producer.getStatus(url));
	}
}
