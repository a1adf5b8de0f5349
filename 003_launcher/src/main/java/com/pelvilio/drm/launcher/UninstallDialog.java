/*
 * Shows a localized uninstall dialog chosen by a single argument and reports the choice through
 * the exit status. "info" shows the completion message with one OK button. "confirm" asks yes or
 * no and exits 0 only for yes, -1 otherwise.
 */
package com.pelvilio.drm.launcher;

import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class UninstallDialog {

	private static ResourceBundle bundle;
	public static void main(String[] args) {
		
		// Uses the default locale. Since it loads before the argument check, a missing bundle
		// throws even when the arguments are wrong.
		bundle = ResourceBundle.getBundle("resources.InstallResources");
		if (args.length != 1){
			System.exit(-1);
		}
		String title = bundle.getString("UNINSTALL");
        String question = bundle.getString("UNINSTALL_CONFIRM");
        String yesText = bundle.getString("YES");
        String noText = bundle.getString("NO");
        String endText = bundle.getString("UNINSTALL_END");
        String okText = bundle.getString("OK");
        
       
        int returnYesNo=0;
        if (args[0].equals("info")){

        	Object[] options = {okText};                	
            JOptionPane.showOptionDialog(null, endText, title,JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options,options[0]);

        }else if(args[0].equals("confirm")){
        	Object[] options = {yesText, noText};                	
        	returnYesNo = JOptionPane.showOptionDialog(null, question, title,JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
        	
        	if ((returnYesNo == JOptionPane.YES_OPTION))
        		System.exit(0);
        	else
        		System.exit(-1);
        	
        }
	}

}
