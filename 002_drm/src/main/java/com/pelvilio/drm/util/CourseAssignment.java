/*
 * Keeps only the course's end-of-access date; the other constructor arguments are accepted but not
 * stored.
 */
package com.pelvilio.drm.util;

import java.io.Serializable;
import java.util.Date;

/*
 * Edición asignada para un curso
 */
final class CourseAssignment implements Serializable {

	protected Date endAccess;

	public CourseAssignment(String groupId, Date endAccess, Date lastEditionDate,
			String edition) {
		this.endAccess = endAccess;
	}	
}
