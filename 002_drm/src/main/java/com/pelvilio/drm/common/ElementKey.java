package com.pelvilio.drm.common;

public final class ElementKey {
	public String label;//description
	public String key;//JSON key

	/**
	 * The key has the same type-id form as Element.getKey, e.g. course-7.
	 */
	public ElementKey(int elementId, ElementType elemType, String desc, boolean hasVersion){
		this.label = desc;
        this.key = Element.buildKey(elemType, elementId);
	}
}
