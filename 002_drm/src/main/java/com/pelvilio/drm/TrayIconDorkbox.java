package com.pelvilio.drm;

import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.SystemTray;

import java.net.URL;

public class TrayIconDorkbox {

  private static URL iconUrl = TrayIconDorkbox.class.getResource("trayicon.gif");
  /**
   * SystemTray.get() yields null where no tray is available, and the constructor then throws.
   */
  SystemTray tray = SystemTray.get();
  
  /**
   * DorkboxCloseListener reads this to build the exit URL: the port the server bound, or the one main sets.
   */
  static int port = DRMServer.getPort();

  public TrayIconDorkbox() {

    if (tray == null) {
      throw new RuntimeException("Unable to load SystemTray!");
    }

    tray.setImage(iconUrl);
    final MenuItem exitItem = tray.getMenu().add(new MenuItem("Quit", new DorkboxCloseListener(this)));
    exitItem.setShortcut('q');
  }


    public static void main(String[] args) {
        port = 8080;
        
        
        new TrayIconDorkbox();
    }
}
