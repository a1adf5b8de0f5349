/*
 * Shows one uninstall dialog chosen by its single argument: "info" shows the success message, and
 * "confirm" asks and reports the answer through the exit status.
 */
package com.pelvilio.drm.launcher;

import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class UninstallDialog {

	
	private static ResourceBundle bundle ;
	public static void main(String[] args) {
		bundle = ResourceBundle.getBundle("resources.InstallResources");
		// Any other argument count exits with -1; an unrecognized single argument returns without
		// showing anything.
		if(args.length!=1)
		{
			System.exit(-1);
		}
		String TITLE = bundle.getString("UNINSTALL");
		String mCONFIRM_UNINSTALL = bundle.getString("UNINSTALL_CONFIRM");
		String YES_TEXT = bundle.getString("YES");
		String NO_TEXT = bundle.getString("NO");
		String SUCCESS_UNINSTALL = bundle.getString("UNINSTALL_END");
		String OK_TEXT = bundle.getString("OK");

		

		if(args[0].equals("info")){
			Object[] options = {OK_TEXT};
			JOptionPane.showOptionDialog(null,
					SUCCESS_UNINSTALL,
					TITLE,
					JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE,
					null,
					options,
					options[0]);
			return;
		}
		
		if(args[0].equals("confirm")){
			Object[] options = {YES_TEXT, NO_TEXT};

		
		int res = JOptionPane.showOptionDialog(null, mCONFIRM_UNINSTALL, TITLE,
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,    
				options,  //the titles of buttons
				options[1]); //default button title

		// Exit status 0 means yes; choosing no or closing the dialog gives -1.
		if(res == JOptionPane.YES_OPTION){
			System.exit(0);
		}
		System.exit(-1);

		}

	}

}
