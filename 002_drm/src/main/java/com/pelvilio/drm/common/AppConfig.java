/*
 * Final public class through which the static folder and environment settings of WorkFolderBase,
 * such as offlineFolder, are read.
 */
package com.pelvilio.drm.common;

public final class AppConfig
        extends WorkFolderBase
{
    
}
