/*
 * Kinds of element; the name prefixes each element key, e.g. course-7.
 */
package com.pelvilio.drm.common;

public enum ElementType {
    course,
    activity
}
