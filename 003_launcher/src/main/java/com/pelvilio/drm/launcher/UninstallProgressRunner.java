/*
 * Shows the localized progress text in a dialog without buttons that blocks this thread. It needs
 * Uninstall.bundle to be set first.
 */
package com.pelvilio.drm.launcher;

import javax.swing.JOptionPane;

final class UninstallProgressRunner implements Runnable
{
	@Override
	public final void run() 
	{
        JOptionPane.showOptionDialog(null, Uninstall.bundle.getString("UNINSTALL_PROCESS"), "", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new Object[0], null);
	}
}
