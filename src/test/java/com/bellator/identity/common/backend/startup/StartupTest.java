/*
 * Loads the application context, whose startup writes the time zone list to the file named by
 * timezone.list.path, and then reads that file back line by line.
 */
package com.bellator.identity.common.backend.startup;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The web app's own context starts, and Startup runs its actions.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class StartupTest {

	@Value("${timezone.list.path}")
	private String timeZoneListPath;

	@Test
	public void startupWritesTimeZoneList() throws Exception {
		List<String> zones = FileUtils.readLines(new File(this.timeZoneListPath), "UTF-8");
		assertTrue(zones.contains("Europe/Paris"));
		// America/New_York must come earlier in the file than Europe/Paris, as it would in
		// alphabetical order.
		assertTrue(zones.indexOf("America/New_York") < zones.indexOf("Europe/Paris"));
	}
}
