/*
 * Uninstaller taking five arguments: program name, shortcut name, OS tag, language and operation.
 * With "done" it only shows the success dialog. Otherwise, after confirmation, it writes a kill
 * file under .offline and retries deleting bldrm.jar until the file is gone or about 15 seconds
 * pass. It then removes desktop and menu shortcuts through deleteFile and deleteFolderContents.
 * Texts come from the InstallResources bundle, which also replaces the error message those helpers
 * print.
 */
package com.pelvilio.drm.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class Uninstall {
	static ResourceBundle bundle ;
	private static String deleteErrorMessage = "No se ha podido eliminar";
	public static void main(String[] args) throws IOException, InterruptedException {
		String wrongArguments = "Wrong arguments" ;
		
		// Any other count exits with -1 before the bundle or dialogs are touched.
		if(args.length!=5){
			System.out.println(wrongArguments+":" + args.length);
			System.exit(-1);
		}
		String programName = args[0];
		String shortcutName = args[1];
		String os = args[2];
		String lang = args[3];
		String operation = args[4];


		

		bundle = ResourceBundle.getBundle("resources.InstallResources", new Locale(lang), new BundleControl());
		



		bundle.getString("START"); 
		String TITLE = bundle.getString("UNINSTALL");
		String mCONFIRM_UNINSTALL = bundle.getString("UNINSTALL_CONFIRM");
		String YES_TEXT = bundle.getString("YES");
		String NO_TEXT = bundle.getString("NO");

		String SUCCESS_UNINSTALL = bundle.getString("UNINSTALL_END");
		String OK_TEXT = bundle.getString("OK");
		String UNINSTALL_FAIL = bundle.getString("UNINSTALL_ERROR");
		deleteErrorMessage = bundle.getString("UNISTALL_IMPOSSIBLE_REMOVE");


		
		if(operation.equals("done")){
			Object[] options = {OK_TEXT};
			JOptionPane.showOptionDialog(null,
					SUCCESS_UNINSTALL,
					TITLE,
					JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE,
					null,
					options,
					options[0]);

			System.exit(0);
		}


		Object[] options = {YES_TEXT, NO_TEXT};

		int res = JOptionPane.showOptionDialog(null, mCONFIRM_UNINSTALL, TITLE,
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,     //do not use a custom Icon
				options,  //the titles of buttons
				options[1]); //default button title

		// Closing the dialog returns CLOSED_OPTION, which also counts as a refusal.
		if(res != JOptionPane.YES_OPTION){
			System.exit(-1);
		}

		// Started before the slow jar deletion and interrupted just before the final exit.
		Thread wThread = new Thread(new UninstallProgressRunner());
		wThread.start();

		// Kill the server
		String offlineFolderPath = ".offline";

		String killFileName = offlineFolderPath+"/kill";
		new File(killFileName).getParentFile().mkdirs();
		FileOutputStream killFOS = new FileOutputStream(killFileName);
		File bldrm = new File("bldrm.jar");
		killFOS.write(" ".getBytes());
		killFOS.close();

		long totalTimeout = 0; 
		deleteFile("bldrm.jar",false);
		// Wait 15 seconds to timeout kill fails. Enough time.
		final long SLEEP_TIME = 100;
		final long TIMEOUT = 15000;
		// The counter rises before each sleep and is checked at 0, 100 … 15000, so there are at
		// most 151 retries, about 15.1 seconds.
		while(bldrm.exists() && totalTimeout<=TIMEOUT){
			totalTimeout += SLEEP_TIME;
			Thread.sleep(SLEEP_TIME);
			deleteFile("bldrm.jar",false);
		}
		// If the jar survives, the uninstall stops and leaves every shortcut in place.
		if(bldrm.exists()){
			JOptionPane.showMessageDialog(null,UNINSTALL_FAIL);
			System.exit(-1);
		}
		String userHome = System.getProperty("user.home");

		if(os.equals("win")){
			deleteFile(userHome+"/Desktop/"+shortcutName+".lnk",false);			
			deleteFile(userHome+"/Escritorio/"+shortcutName+".lnk",false);
			// Only entries whose names contain shortcutName go here; the second Windows block
			// below clears the rest of the folder.
			deleteFolderContents(userHome+"/AppData/Roaming/Microsoft/Windows/Start Menu/Programs/"+programName,shortcutName,true);
			deleteFolderContents(userHome+"/MenÃº Inicio/Programas/"+programName,shortcutName,true);

		}
		else {
			// Desktop shortcuts
			deleteFolderContents(userHome+"/Escritorio/",programName,false);
			// On other systems entries are matched by programName across several localized desktop
			// folder names and the user's applications folder.
			deleteFolderContents(userHome+"/Desktop/",programName,false);
			deleteFolderContents(userHome+"/Escriptori/",programName,false);
			deleteFolderContents(userHome+"/.local/share/applications",programName,false);
		}
		if(os.equals("win")){
			deleteFile(userHome+"/AppData/Roaming/Microsoft/Windows/Start Menu/Programs/"+programName+".lnk",false);
			deleteFolderContents(userHome+"/AppData/Roaming/Microsoft/Windows/Start Menu/Programs/"+programName,null,true);
			deleteFile(userHome+"/MenÃº Inicio/Programas/"+programName+".lnk",false);
			deleteFolderContents(userHome+"/MenÃº Inicio/Programas/"+programName,null,true);
		}

		wThread.interrupt();

		System.exit(0);
	}
	
	/**
	 * Returns false when the path is missing or the delete fails; a thrown error is printed with
	 * the localized message.
	 */
	private static boolean deleteFile(String filePath, boolean verify) {

		boolean result = false;

		try{

			File file = new File(filePath);
			if(!file.exists()) return result;

			result = file.delete();

		} catch (Exception ex) {
			System.out.println(deleteErrorMessage + " " + filePath + " : " + ex.getMessage());
		}
		return result;
	}
	
	/**
	 * Deletes entries of folderPath whose names contain keyRemove (all of them when it is null),
	 * emptying subfolders recursively, but keeps a file named exactly keyRemove + ".sh". With key
	 * "App", "App.desktop" and "MyApp.sh" go and "App.sh" stays. The result is the AND of every
	 * delete, and it is true for a missing folder.
	 */
	private static boolean deleteFolderContents(String folderPath, String keyRemove, boolean deleteDirectory) {

		boolean result = true;
		try {

			File folder = new File(folderPath);
			String keyFolder = null;
			if(keyRemove!=null) keyFolder = keyRemove+".sh";

			if (folder.exists()) {

				File[] references = folder.listFiles();

				for (int i=0; i<references.length; i++) {

					if(keyRemove != null && references[i].getName().indexOf(keyRemove) == -1) continue;
					if (references[i].isDirectory()) {

						result &= deleteFolderContents(references[i].getAbsolutePath(), null, true);

					} else {
						try{
							if(keyFolder == null || !keyFolder.equals(references[i].getName()))
								result &= references[i].delete();
						}catch(Exception ex){
							result = false;
							System.out.println(deleteErrorMessage + " " + references[i].getName() + " : " + ex.getMessage());
						}
					}
				}

				// A folder still holding the kept .sh file cannot be removed, so the result turns
				// false.
				if (deleteDirectory && folder.isDirectory())
					result &= folder.delete();
			}
		} catch (Exception ex) {
			// A path that exists but is not a directory makes listFiles return null; the resulting
			// exception lands here as false.
			result = false;
			System.out.println(deleteErrorMessage + " " + folderPath + " : " + ex.getMessage());
		}
		return result;

	}
}
