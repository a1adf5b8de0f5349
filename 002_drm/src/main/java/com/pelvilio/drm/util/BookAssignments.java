/*
 * Builds a map from course id to CourseAssignment out of a JSON array of course records, then
 * checks the ids from SessionManager.getCourseIds against it to decide whether access is missing
 * or over. isExpired and isExpiringSoon both delegate to checkExpired and differ only in the
 * reference date. Instances are serializable, and AppStatus reads one back from its stored values.
 */
package com.pelvilio.drm.util;

import com.pelvilio.drm.common.ModeConstants;
import com.pelvilio.drm.common.SessionManager;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BookAssignments implements Serializable {

	private Map assignments = new HashMap();
	/**
	 * Read once when the object is created, so a later change to the settings does not reach an
	 * existing instance.
	 */
	private final int gracePeriodDays = SessionManager.getInstance().getSettings().getAlertExpirationStartDays();
	
	/**
	 * Each element needs string fields id, end_access, last_update and code, since org.json
	 * getString throws when one is missing; a repeated id replaces the earlier entry.
	 */
	public BookAssignments(JSONArray jsonArray) {
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject course = jsonArray.getJSONObject(i);
			String groupId = course.getString("id");
			Date endAccess = FileUtils.parseDate(course.getString("end_access"));
			Date lastEditionDate = FileUtils.parseDate(course.getString("last_update"));
			String edition = course.getString("code");
			CourseAssignment assignment = new CourseAssignment(groupId, endAccess, lastEditionDate,edition);
			assignments.put(groupId, assignment);
		}
	}
	
	/*
	 * Devuelve true si algún curso no está asignado o ha caducado en la fecha dada
	 */
	private boolean checkExpired(Date fecha, int modo) {
		if(modo == ModeConstants.VALUE_TWO){
			// Modo Nunca
			return false;
		}
		// Only the session's course ids are checked, and ids present only in the map are ignored;
		// an empty list gives false.
		List<String> courseIds = SessionManager.getCourseIds();
		for (String groupId : courseIds) {
			// A missing course counts as expired even in the mode that skips the date test,
			// because this check comes first.
			if (!assignments.keySet().contains(groupId)) {
				Logger.logError("book unassigned to user, id:" + groupId);
				return true;
			}
			CourseAssignment assignment = (CourseAssignment)assignments.get((String)groupId);
			Date expirationDate = assignment.endAccess;
			// En este modo nunca se considera caducado
			if(modo == ModeConstants.VALUE_THREE){
				// Modo Siempre
				continue;
			}
			// after() is strict, so a reference date equal to endAccess is not yet expired.
			if (fecha.after(expirationDate)) {
				Logger.logError("book expired, id:" + groupId + "date:" + expirationDate.toString());
				return true;
			}
		}
		return false;
	}
	
	public final boolean isExpired(int modo) {
		Calendar hoy = Calendar.getInstance();
		return checkExpired(hoy.getTime(), modo);
	}

	public final boolean isExpiringSoon(int modo) {
		Calendar hoy = Calendar.getInstance();
		// With gracePeriodDays 7 the date moves a week ahead, so a course ending in 5 days already
		// reports true.
		hoy.add(Calendar.DAY_OF_MONTH, gracePeriodDays);
		return checkExpired(hoy.getTime(), modo);
	}

}
