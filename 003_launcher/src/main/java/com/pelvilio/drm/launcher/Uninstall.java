/*
 * Removes the installed application after a localized confirmation, or only shows the completion
 * message when the operation is "done". After a yes, a separate thread shows a progress dialog
 * while main writes the shutdown file. It then retries deleting the jar for up to about 15 seconds
 * and removes desktop and start-menu entries by operating system. Exit status 0 means finished,
 * and -1 means refused or failed.
 */
package com.pelvilio.drm.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class Uninstall {

	/**
	 * Visible in the package so UninstallProgressRunner can read the progress text. It must be set
	 * before that thread starts.
	 */
	static ResourceBundle bundle;
	/**
	 * Log prefix for both delete helpers. It is replaced by localized text once the bundle loads.
	 */
	private static String errMessage="No se ha podido eliminar";

	// args: programa, nombre del acceso directo, sistema operativo, idioma, operación
	public static void main(String[] args) throws IOException, InterruptedException {
		
		String wrongArguments="Wrong arguments";
		// Exactly five arguments are required. Anything else exits with -1 before any dialog.
		if (args.length != 5){
			System.out.println(wrongArguments+":"+args.length);
			System.exit(-1);
		}
		String programName=args[0];
		String shortcutName=args[1];
		String so=args[2];
		String locale=args[3];
		String operation=args[4];
		int returnYesNo=0;
		
		// The fourth argument gives the locale, e.g. "es". A missing key makes getString throw,
		// which ends main.
		bundle = ResourceBundle.getBundle("resources.InstallResources", new Locale(locale),new BundleControl());
		bundle.getString("START");
		String title = bundle.getString("UNINSTALL");
        String question = bundle.getString("UNINSTALL_CONFIRM");
        String yesText = bundle.getString("YES");
        String noText = bundle.getString("NO");
        String endText = bundle.getString("UNINSTALL_END");
        String okText = bundle.getString("OK");
        String errorText = bundle.getString("UNINSTALL_ERROR");
        errMessage = bundle.getString("UNISTALL_IMPOSSIBLE_REMOVE");
        
       
     
        // Any operation other than "done" takes the confirmation path.
        if (operation.equals("done")){    //desinstalado	
        	Object[] options = {okText};                	
            JOptionPane.showOptionDialog(null, endText, title,JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
            System.exit(0);
        }
        else //Confirmar desinstalación
        {        	
            Object[] options = {yesText, noText};                	
        	// The no option is preselected. Closing the dialog returns CLOSED_OPTION (-1), which
        	// also exits with -1.
        	returnYesNo = JOptionPane.showOptionDialog(null, question, title,JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
        	if(!(returnYesNo == JOptionPane.YES_OPTION)){
        		System.exit(-1);  // usuario no confirma desinstalación
        	}
        }  
		//desinstalando...
		Thread t=new Thread(new UninstallProgressRunner());
		t.start();
		
		//Apagar el servidor: Se crea o se actualiza el fichero de apagado .offline/kill.
		String path=".offline/kill";
		File killer = new File(path);
		// Creates .offline when needed so that the file can be opened.
		killer.getParentFile().mkdirs();
		FileOutputStream fileW=new FileOutputStream(path);
		fileW.write(" ".getBytes());
		fileW.close();
		
		String jarFile="bldrm.jar";
		File f = new File(jarFile);
		int wait;
		wait = 0;
		// Retries every 100 ms while the jar still exists. The wait counter stops the loop after
		// about 15 seconds.
		deleteFile(jarFile,false); //Borramos el filsero jar si podemos
		while (f.exists() && wait <= 15000)//Esperamos hasta que se borre
		{
			wait = wait + 100;
			Thread.sleep(100);
			deleteFile(jarFile,false);
		}
		if (f.exists())//Si no se ha borrado informamos de que no se puede continuar.
		{
			JOptionPane.showMessageDialog(null, errorText);
			System.exit(-1);
		}
				       
        // Missing paths are skipped quietly, because both delete helpers check that the path
        // exists first.
        String home = System.getProperty("user.home"); 
        
        if (so.equals("win")){        	
            String strFile=home+"/Desktop/"+shortcutName+".lnk";
            deleteFile(strFile,false);
       
            strFile=home+"/Escritorio/"+shortcutName+".lnk";
            deleteFile(strFile,false);
            strFile=home+"/AppData/Roaming/Microsoft/Windows/Start Menu/Programs/"+programName;
            // Inside the program's start-menu folder, removes entries whose names contain
            // shortcutName, then the folder itself if it is empty.
            deleteMatchingEntries(strFile,shortcutName,true);
            strFile=home+"/MenÃº Inicio/Programas/"+programName;
            deleteMatchingEntries(strFile,shortcutName,true);
        }
        else{
        	// On other systems, removes every entry whose name contains programName, except a file
        	// named exactly programName plus ".sh".
        	deleteMatchingEntries(home+"/Escritorio/",programName,false);
        	deleteMatchingEntries(home+"/Desktop/",programName,false);
        	deleteMatchingEntries(home+"/Escriptori/",programName,false);
        	deleteMatchingEntries(home+"/.local/share/applications",programName,false);
        }
        
    	// Second Windows pass: removes the program's top-level shortcut, then empties and removes
    	// its folder, since a null name matches every entry.
    	if (so.equals("win")){
            String strFile=home+"/AppData/Roaming/Microsoft/Windows/Start Menu/Programs/"+programName+".lnk";
            deleteFile(strFile,false);
            strFile=home+"/AppData/Roaming/Microsoft/Windows/Start Menu/Programs/"+programName;
            deleteMatchingEntries(strFile,null,true);
            strFile=home+"/MenÃº Inicio/Programas/"+programName+".lnk";
            deleteFile(strFile,false);
            strFile=home+"/MenÃº Inicio/Programas/"+programName;
            deleteMatchingEntries(strFile,null,true);
        }
    	// System.exit ends the process, and the progress dialog closes with it.
    	t.interrupt();
    	System.exit(0);
	}
	
	/**
	 * Returns true only when an existing file was deleted. Errors are logged and give false.
	 */
	private static boolean deleteFile(String filename,boolean verify){
		
		try{
	        File f=new File(filename);
	        if(!f.exists())
	        	return false;
	        return f.delete();
		}catch(Exception e){
			System.out.println(errMessage+" "+filename+" : "+e.getMessage());			
			return false;
		}
        
	}
	
	/**
	 * Deletes entries of path whose names contain name, or all entries when name is null, but
	 * keeps a file named exactly name plus ".sh". Matching subfolders are emptied by recursion and
	 * then removed. With deleteDirectory set, the folder itself is then deleted if empty. A
	 * missing folder returns true. Any failed deletion or error returns false.
	 */
	private static boolean deleteMatchingEntries(String path,String name,boolean deleteDirectory){
    	
    	boolean ok=true;
		try{
			File folder = new File(path);
			String file=null;
			if(name!=null)
				file=(name+".sh");
			if(folder.exists()){
				File[] entries=folder.listFiles();
				for(int it=0;it<entries.length;it++){
					if(name==null || entries[it].getName().indexOf(name)!=-1){
						if(entries[it].isDirectory()){
							ok&=deleteMatchingEntries(entries[it].getAbsolutePath(),null,true);
						}else{
							try{
								if(file==null || !file.equals(entries[it].getName())){
									ok&=entries[it].delete();
								}
							}catch(Exception e){
								ok=false;
								System.out.println(errMessage+" "+entries[it].getName()+" : "+e.getMessage());
							}
						}
					}
				}
				if(deleteDirectory && folder.isDirectory())
					ok&=folder.delete();
            }
		}catch(Exception e){
			ok=false;
			System.out.println(errMessage+" "+path+" : "+e.getMessage());
		}
		return ok;
    }
	
}
