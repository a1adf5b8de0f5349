package com.pelvilio.drm.launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Test wrapper: java ... DialogClicker <n> <main class> <args>: runs that main and answers the first JOptionPane
 *  that shows buttons by clicking its n-th button; the button's text goes to clicked.txt (UTF-8). */
public class DialogClicker {

	public static void main(String[] args) throws Exception {
		int n = Integer.parseInt(args[0]);
		Thread t = new Thread(() -> {
			try {
				while (true) {
					for (Window w : Window.getWindows()) {
						List<JButton> buttons = buttons(w, new ArrayList<>());
						if (w.isShowing() && buttons.size() > n) {
							// JOptionPane resets its value when its COMPONENT_SHOWN event arrives: click after that
							Thread.sleep(500);
							Files.writeString(Path.of("clicked.txt"), buttons.get(n).getText(), StandardCharsets.UTF_8);
							SwingUtilities.invokeLater(buttons.get(n)::doClick);
							return;
						}
					}
					Thread.sleep(100);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		Class.forName(args[1]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
	}

	static List<JButton> buttons(Container c, List<JButton> found) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && SwingUtilities.getAncestorOfClass(JOptionPane.class, child) != null)
				found.add((JButton) child);
			else if (child instanceof Container)
				buttons((Container) child, found);
		}
		return found;
	}
}
