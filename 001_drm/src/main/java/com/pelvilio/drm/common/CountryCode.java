/*
 * Lists the country codes available, for example as BaseConfig.DEFAULT_COUNTRY.
 */
package com.pelvilio.drm.common;

public enum CountryCode {

    /**
     * Countries
     */
    ES,
    EN,
    CA,
    BR,
    CO,
    DE,
    EU,
    FR,
    GL,
    MX,
    NL,
    PT,
    VA,
    FC,
    EC,
    IT
}
