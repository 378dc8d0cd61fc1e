/*
 * Checks that ImageLoader lists a site's frames from the server folder and reads frame times out
 * of file names.
 */
package com.ralvalix.redsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class ImageLoaderTest extends AppTestBase {

	@Test
	public void theListingGivesTheSitesFramesNewestFirst() throws Exception {
		long now = System.currentTimeMillis();
		// Created out of time order, so only sorting can give the expected order.
		String oldest = frame("N0R", "EVX", now - 1200000, 0).getName();
		String newest = frame("N0R", "EVX", now, 0).getName();
		String middle = frame("N0R", "EVX", now - 600000, 0).getName();
		// An empty file named for another site in the same folder, which the list must leave out.
		new File(serverFolder.getRoot(), "ridge/RadarImg/N0R/EVX/AMX_20261216_1010_N0R.gif").createNewFile();

		URI listing = new URI("https", "radar.weather.gov", "/ridge/RadarImg/N0R/EVX/", "F=0;C=M;O=D", null);
		assertEquals(Arrays.asList(newest, middle, oldest), ImageLoader.fetchFrameList(listing, "EVX"));
	}

	@Test
	public void frameTimesComeFromTheirNames() {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(2026, Calendar.DECEMBER, 16, 10, 10);
		assertEquals(utc.getTime(), ImageLoader.parseTimestamp("EVX_20261216_1010_N0R.gif"));
		// A name cut short, or null, gives null rather than an exception.
		assertNull(ImageLoader.parseTimestamp("EVX_20261216_10"));
		assertNull(ImageLoader.parseTimestamp(null));
	}
}
