/*
 * Serializable holder for a date range with a label and a code. Its four fields are set once in
 * the constructor, and nothing here reads them.
 */
package com.pelvilio.drm.util;

import java.io.Serializable;
import java.util.Date;

final class DateRangeRecord implements Serializable {
	protected Date startDate;
	protected Date endDate;
	protected String code;
    private String label;
	
	/** Constructor */
    public DateRangeRecord (String label, Date startDate, Date endDate, String code) {
        this.label=label;
        this.startDate = startDate;
        this.endDate = endDate;
        this.code = code;
    }
	
}
