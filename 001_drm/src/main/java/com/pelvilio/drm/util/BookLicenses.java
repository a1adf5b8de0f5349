/*
 * Keeps per-book license records read from a server JSON array and checks them against the current
 * session's course ids. The constructor fills a map from id to DateRangeRecord. Both public checks
 * call hasExpiredAccess with a date, and toJson writes the same four keys back out.
 */
package com.pelvilio.drm.util;

import com.pelvilio.drm.common.ModeConstants;
import com.pelvilio.drm.common.SessionManager;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BookLicenses implements Serializable
{
	/**
	 * Keyed by the "id" string, so a repeated id in the input replaces the earlier record.
	 */
	private Map licenses = new HashMap();
	
	public BookLicenses(JSONArray json)
	{
		for (int i = 0; i < json.length(); i++)
		{
			JSONObject booklicense = json.getJSONObject(i);
			String id = booklicense.getString("id");
			// Each element needs id, end_access, last_update and code; getString throws on a
			// missing key.
			Date endDate = FileUtils.parseDate(booklicense.getString("end_access"));
			Date lastUpdate = FileUtils.parseDate(booklicense.getString("last_update"));
			String code = booklicense.getString("code");
			DateRangeRecord dateRange = new DateRangeRecord(id, lastUpdate, endDate, code);
			licenses.put(id, dateRange);
		}
	}

	// Returns true when a book of the user is unassigned or past its end date.
	private boolean hasExpiredAccess(Date date, int accessLevel)
	{
		// VALUE_TWO skips every check; VALUE_THREE, below, still requires each course to be
		// licensed but ignores end dates.
		if (accessLevel == ModeConstants.VALUE_TWO)
		    return false;

		// Stops at the first unlicensed or expired course; an empty course list gives false.
		List books = SessionManager.getCourseIds();
		for (Iterator bookIt = books.iterator(); bookIt.hasNext();)
		{
		    String id = (String)bookIt.next();
		    if (!licenses.keySet().contains(id))
		    {
			AppLogger.logDebug("book unassigned to user, id:" + id);
			return true;
		    }
		    DateRangeRecord dr = (DateRangeRecord)licenses.get(id);
		    Date expirationdate = dr.endDate;
		    // Expiry needs the date strictly after endDate, so the end day itself is still valid.
		    if (accessLevel == ModeConstants.VALUE_THREE || !date.after(expirationdate))
		    {
			    continue;
		    }
		    AppLogger.logDebug("book expired, id:" + id + "date:" + expirationdate.toString());
		    return true;
		}

		return false;
	}
	
	public final boolean isAccessAllowedNow(int accessLevel)
	{
		Calendar date = Calendar.getInstance();
		return hasExpiredAccess(date.getTime(), accessLevel);
	}

	public final boolean isAccessAllowedWithGrace(int accessLevel)
	{
    	    Calendar date = Calendar.getInstance();
    	    // With 7 alert days, a license ending in 5 days returns true here but false from
    	    // isAccessAllowedNow.
    	    date.add(Calendar.DAY_OF_MONTH, SessionManager.getInstance().getSettings().getAlertStartDays());
    	    return hasExpiredAccess(date.getTime(), accessLevel);
	}

	public final JSONArray toJson()
	{
		JSONArray array = new JSONArray();
		// HashMap order is unspecified, so array order may differ from input order.
		for (Iterator iterator = licenses.keySet().iterator(); iterator.hasNext();)
		{
			String key = (String)iterator.next();
			DateRangeRecord dateRange = (DateRangeRecord)licenses.get(key);

			JSONObject obj = new JSONObject();

			obj.put("id", key);
			obj.put("last_update", FileUtils.toServerDate(dateRange.startDate));
			obj.put("end_access", FileUtils.toServerDate(dateRange.endDate));
			obj.put("code", dateRange.code);

			array.put(obj);
		}

		return array;
	}
}
