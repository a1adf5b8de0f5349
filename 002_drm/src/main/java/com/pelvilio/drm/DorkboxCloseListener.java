/*
 * Quit action for the TrayIconDorkbox menu. It requests the server's exit address on the static
 * port, through Desktop browsing when that is supported and otherwise through an xdg-open command.
 * It then shuts down the tray, even if opening the address failed.
 */
package com.pelvilio.drm;

import com.pelvilio.drm.util.Logger;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;

final class DorkboxCloseListener implements ActionListener {

    private TrayIconDorkbox dorkbox;
    
    DorkboxCloseListener(TrayIconDorkbox dorkbox) {
        this.dorkbox = dorkbox;
    }

  @Override
  public final void actionPerformed(ActionEvent evt) {
    // TrayIconDorkbox.port is read from DRMServer when that class loads, or set by its main, so it
    // is 0 if the class loads before a port is bound.
    String exitURL = "http://127.0.0.1:" + Integer.toString(TrayIconDorkbox.port) + "/drm:DRMexit";
    
    // xdg-open is used where Desktop cannot browse.
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop desktop = Desktop.getDesktop();
        
        if (desktop.isSupported(Desktop.Action.BROWSE)) {
           try {
              desktop.browse(new URI(exitURL));
            } catch (Exception e) {
              Logger.logError("Closing from tray icon: dork" + e.getMessage());
            }
        }
    } else {
        // Desktop no puede navegar: abrir la URL con xdg-open
        Runtime rt = Runtime.getRuntime();
        try {
            rt.exec("xdg-open " + exitURL);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    dorkbox.tray.shutdown();
  }
}
