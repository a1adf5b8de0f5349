/*
 * Pairs an element's last update date with its key, built the same way as Element's.
 */
package com.pelvilio.drm.common;

public final class ElementKey {
	public String lastUpdate;
	public String key;//JSON key

	public ElementKey(int elementId, ElementType elemType, String lastUpdate, boolean supportsLightDownload){
		this.lastUpdate = lastUpdate;
        this.key = Element.buildKey(elemType, elementId);
	}
}
