/*
 * Builds BookLicenses from JSON entries of id, end_access, last_update and code, sets the user's
 * course ids through SessionManager, and checks isAccessAllowedNow at several ModeConstants levels
 * before and after a toJson round trip.
 */
package com.pelvilio.drm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvilio.drm.common.ModeConstants;
import com.pelvilio.drm.common.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** 001's BookLicenses: a book of the user counts as expired when unassigned or past its end_access. */
class BookLicensesTest {

	/**
	 * The platform date offset days from now, for example day(-1) for yesterday; the long literal
	 * keeps offset times 86400000 ms from overflowing int.
	 */
	private static String day(int offset) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offset * 86400000L));
	}

	/**
	 * Takes id and end_access pairs; an odd count would index past the end of the array.
	 */
	private static BookLicenses licenses(String... idEnd) {
		JSONArray json = new JSONArray();
		for (int i = 0; i < idEnd.length; i += 2) {
			json.put(new JSONObject().put("id", idEnd[i]).put("end_access", idEnd[i + 1])
					.put("last_update", day(-30)).put("code", "E" + idEnd[i]));
		}
		return new BookLicenses(json);
	}

	@AfterEach
	void noBooks() {
		// Empties the course ids so that ids 1 and 2 do not reach later tests.
		SessionManager.setCourseIds(new ArrayList());
	}

	@Test
	void expiryFollowsEndAccessAndTheAccessLevel() {
		SessionManager.setCourseIds(new ArrayList(Arrays.asList("1", "2")));

		// last_update lies 30 days back: only end_access decides
		BookLicenses open = licenses("1", day(2), "2", day(2));
		assertFalse(open.isAccessAllowedNow(ModeConstants.VALUE_ONE));

		BookLicenses oneEnded = licenses("1", day(2), "2", day(-1));
		// One of the two books has ended: VALUE_ONE gives true, VALUE_THREE false.
		assertTrue(oneEnded.isAccessAllowedNow(ModeConstants.VALUE_ONE));
		assertFalse(oneEnded.isAccessAllowedNow(ModeConstants.VALUE_THREE));

		// Course 2 has no entry, which gives true at VALUE_THREE but false at VALUE_TWO.
		BookLicenses unassigned = licenses("1", day(2));
		assertTrue(unassigned.isAccessAllowedNow(ModeConstants.VALUE_THREE));
		assertFalse(unassigned.isAccessAllowedNow(ModeConstants.VALUE_TWO));

		// toJson writes each date under its own key, so a saved status reads back the same
		JSONObject saved = open.toJson().getJSONObject(0);
		// Only the date part is compared, so seconds passing between the calls to day do not
		// matter.
		assertEquals(day(2).substring(0, 10), saved.getString("end_access").substring(0, 10));
		assertEquals(day(-30).substring(0, 10), saved.getString("last_update").substring(0, 10));
		assertTrue(new BookLicenses(oneEnded.toJson()).isAccessAllowedNow(ModeConstants.VALUE_ONE));
	}
}
