/*
 * Builds an AWT tray icon with a single Quit item; TrayIconBlink runs this on the Swing event
 * thread. The image is trayicon.gif, loaded next to TrayIconBlink. Quit is wired to a
 * TrayCloseListener that is given the port as text. The task stops early if the system tray is
 * unsupported or the icon cannot be added.
 */
package com.pelvilio.drm;

import com.pelvilio.drm.util.Logger;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.net.URL;

import javax.swing.ImageIcon;

final class ShowTrayIconTask implements Runnable {
     
    private int port;
 
    ShowTrayIconTask(TrayIconBlink aThis, int port) {
        this.port = port;
    }
 
    public final void run() {
      
    String desc = "app tray icon";

    String portStr = Integer.toString(port);
 
    if (!SystemTray.isSupported()) {
      System.out.println("SystemTray is not supported");
      return;
    }
 
    final PopupMenu popup = new PopupMenu();
   
    final String iconName = "trayicon.gif";
    
    Image img = null;
    URL imageURL = TrayIconBlink.class.getResource(iconName);
     
    // A missing image is only reported; the icon is still created, with a null image.
    if (imageURL == null) {
        System.err.println("Resource not found: " + iconName);
    } else {
        img = (new ImageIcon(imageURL, desc)).getImage();
    }
    final TrayIcon trayIcon = new TrayIcon(img);
     
    final SystemTray tray = SystemTray.getSystemTray();
 
    MenuItem quitItem = new MenuItem("Quit");
 
    popup.add(quitItem);
 
    trayIcon.setPopupMenu(popup);
 
    try {
      tray.add(trayIcon);
    } catch (AWTException e) {
      Logger.logError("TrayIcon could not be added.");
      return;
    }
 
    // The listener builds the exit address from portStr, so the port is passed as a string.
    quitItem.addActionListener(new TrayCloseListener(portStr, tray, trayIcon));
 
    trayIcon.setImageAutoSize(true);
  }
    
    
  }
