package com.pelvilio.drm.launcher;

public final class LauncherSettings extends InstallerConfig {

}
