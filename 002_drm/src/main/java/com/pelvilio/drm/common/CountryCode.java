/*
 * Fixed set of two-letter region codes; WorkFolderBase leaves its default region null.
 */
package com.pelvilio.drm.common;

public enum CountryCode
{
    ES, EN, CA, BR, CO, DE,
    EU,
    FR,
    GL,
    MX,
    NL,
    PT,
    VA,
    FC,
    EC, IT;
}
