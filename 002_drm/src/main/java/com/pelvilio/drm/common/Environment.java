/*
 * Deployment environment names; WorkFolderBase fixes its environment to pro.
 */
package com.pelvilio.drm.common;

public enum Environment
{

    pro,
    pre,
    dev,
    formacion,
    test,
    uat
}
