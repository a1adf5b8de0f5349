/*
 * Shows the AWT tray icon on its own. The constructor sets the Windows look and feel, printing
 * only a stack trace if that fails, and schedules ShowTrayIconTask on the Swing event thread.
 */
package com.pelvilio.drm;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class TrayIconBlink {

	private TrayIconBlink(int port) {
		try {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		UIManager.put("swing.boldMetal", Boolean.FALSE);
		// The task is always given port 8080.
		final int connectPort = 8080;
		SwingUtilities.invokeLater(new ShowTrayIconTask(this, connectPort));
	}

	public static void main(String[] args) {
		new TrayIconBlink(8080);
	}

}
