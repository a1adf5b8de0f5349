/*
 * States an element can hold for download, update and deletion.
 */
package com.pelvilio.drm.common;

public enum ElementState {
	READY_TO_DOWNLOAD,
	UPDATED,
	NO_UPDATES,
	WORKING,
	ERROR,
	READY_TO_DELETE,
	DELETING,
	PAUSED;

}
