/*
 * Handles Quit from the AWT tray icon by opening the local server's /drm:DRMexit address in the
 * default browser, then removing the icon. Nothing happens where Desktop browsing is unsupported.
 * If opening fails, the error is logged and the icon stays.
 */
package com.pelvilio.drm;

import com.pelvilio.drm.util.Logger;

import java.awt.Desktop;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

final class TrayCloseListener implements ActionListener {

  private String port;
  private SystemTray tray;
  private TrayIcon icon;
  
    TrayCloseListener(String portStr, SystemTray tray, TrayIcon trayIcon) {
        this.port = portStr;
        this.tray = tray;
        this.icon = trayIcon;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
      
      if (Desktop.isDesktopSupported()) {
          Desktop desktop = Desktop.getDesktop();
          
          if (desktop.isSupported(Desktop.Action.BROWSE)) {
             try {
                String exitURL = "http://127.0.0.1:" + port + "/drm:DRMexit";
                desktop.browse(new URI(exitURL));
                // Reached only if browse returned without throwing.
                tray.remove(icon);

              } catch (Exception e) {
                Logger.logError("Closing from tray icon eduapp:" + e.getMessage());
              }
          }
      }
    }
  }
