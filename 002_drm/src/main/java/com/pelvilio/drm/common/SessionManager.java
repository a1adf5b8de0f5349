/*
 * Holds the application session as a lazily created singleton. getInstance builds it, sets the
 * connectivity flag, clears the language resource cache, copies offline resources when the jar
 * changed, prepares selective download and starts the ConnectionMonitor thread. The static online
 * flag is shared with that monitor, which refreshes it every cycle, and isOffline, isExpired,
 * isActive, buildLoginUrl and getPageUrl all depend on it. login checks credentials against the
 * server when online, or against the stored session when offline, and copies the server's answer
 * into the AppStatus settings. resetUser and stopSession interrupt the monitor, and resetUser also
 * drops the singleton so the next getInstance rebuilds everything.
 */
package com.pelvilio.drm.common;

import com.pelvilio.drm.DRMServer;
import com.pelvilio.drm.progress.ProgressTracker;
import com.pelvilio.drm.util.AppStatus;
import com.pelvilio.drm.util.BookAssignments;
import com.pelvilio.drm.util.FileUtils;
import com.pelvilio.drm.util.LanguageManager;
import com.pelvilio.drm.util.Logger;
import com.pelvilio.drm.util.SyncUrlHelper;
import com.pelvilio.drm.http.Downloader;
import com.pelvilio.drm.http.ProxyResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SessionManager {
	
	/**
	 * Download progress read by getStatusJson, getStatusHtml and buildLoginUrl, and handed out by
	 * getStatus.
	 */
	protected ProgressTracker status = new ProgressTracker();
        
	private static SessionManager instance = null;
	/**
	 * Set to true for the duration of the constructor; getInstance throws when it finds this flag
	 * set while an instance exists.
	 */
	private static boolean initializing = false;

	/**
	 * Borra los ficheros ApplicationResources_ de la carpeta resources
	 */
	private static void clearResourceCache(){
		// A relative path, so it resolves against the process working directory.
		File dir = new File("resources");
		if(dir.exists()){
			for(File resourceFile : dir.listFiles()){
				if(resourceFile.getName().startsWith("ApplicationResources_")){
					resourceFile.delete();
				}
			}
		}
	}
	/**
	 * Indica si el jar ha cambiado respecto a lo guardado en jar_version.txt
	 */
	private static boolean jarChanged(){
		// Any exception, a jar location that is not a regular file (such as a classes directory)
		// or a missing control file all count as changed, so resources get copied rather than
		// skipped.
		try{
			String jarPath = FileUtils.decodePath(FileUtils.class.getProtectionDomain().getCodeSource().getLocation().getPath());
			File jarFile = new File(jarPath);
			if(!jarFile.exists() || !jarFile.isFile()){
				return true;
			}
			File controlFile = new File(AppConfig.offlineFolder, "jar_version.txt");
			if(!controlFile.exists()){
				return true;
			}
			Properties prop = new Properties();
			FileInputStream controlIn = new FileInputStream(controlFile);
			try{
				prop.load(controlIn);
			}finally{
				controlIn.close();
			}
			String prevLength = prop.getProperty("length");
			String prevModif = prop.getProperty("modified");
			// Both the byte length and the timestamp must match what copyOfflineFiles stored. For
			// example, a jar of the same length with a newer timestamp is reported as changed.
			if(!String.valueOf(jarFile.length()).equals(prevLength) || !String.valueOf(jarFile.lastModified()).equals(prevModif)){
				return true;
			}
			return false;
		}catch(Exception e){
			return true;
		}
	}
	/**
	 * Copia los recursos de login y blink (generales y del entorno) a la carpeta de trabajo
	 * si el jar ha cambiado, y guarda la versión del jar en jar_version.txt
	 */
	private void copyOfflineFiles() throws IOException {
		if(!jarChanged()) {
			return;
		}
        try{
        	Logger.logDebug("Iniciar copiado");
        	// Copies run in a fixed order into the same target folders: the general blink set
        	// first, then the blinkoffline set, then the environment set.
        	FileUtils.copyResources("blink/", "/blink/");
        	String env_offline_path = "";
       		if(env_offline_path.isEmpty()){
       			env_offline_path = "blinkoffline";
       		}
                // The prefix always resolves to blinkoffline at this point.
                FileUtils.copyResources(env_offline_path+"/login/", "/login/");
                FileUtils.copyResources(env_offline_path+"/blink/", "/blink/");
        	
                // Outside pro, for example in formacion, the folders blinkoffline_formacion/login/
                // and blinkoffline_formacion/blink/ are copied as well.
                if(AppConfig.environment != Environment.pro){
                    FileUtils.copyResources(env_offline_path+"_"+AppConfig.environment.name()+"/login/", "/login/");
                    FileUtils.copyResources(env_offline_path+"_"+AppConfig.environment.name()+"/blink/", "/blink/");
                }
                
                // The fingerprint is written only after every copy succeeded; a failure while
                // writing it is only logged.
                try{
                	String jarPath = FileUtils.decodePath(FileUtils.class.getProtectionDomain().getCodeSource().getLocation().getPath());
                	File jarFile = new File(jarPath);
                	if(jarFile.exists() && jarFile.isFile()){
                		File controlFile = new File(AppConfig.offlineFolder, "jar_version.txt");
                		Properties prop = new Properties();
                		prop.put("length", String.valueOf(jarFile.length()));
                		prop.put("modified", String.valueOf(jarFile.lastModified()));
                		FileOutputStream fout = new FileOutputStream(controlFile);
                		prop.store(fout, null);
                		fout.close();
                	}
                }catch(Exception e){ 
                	Logger.logException(e);
                }
        }catch(Exception e){
        	// Any copy failure becomes an IOException, which getInstance turns into a failed
        	// initialization.
        	throw new IOException("No se pudo copiar archivo a la carpeta .offline", e);
        }
        Logger.logDebug("Fin copiado");
	}

	/**
	 * Para que el aviso de fallo de ping google sólo se produzca 
	 * la primera vez en caso de que el fallo se de en mas de una ocasion 
	 */
	private boolean pingFailed = false;
	/**
	 * Indica si el dispositivo está online según la última comprobación de conexión
	 */	
	static boolean online = false;
	
	/*
	 * Comprueba si hay conexión: con proxy se da por online, si no se prueba a conectar por socket
	 */
	final boolean checkOnline(){
	    // A proxy configured for the portal URL counts as connectivity, and no probe is made.
	    Proxy proxy = ProxyResolver.getProxyFor("https://www.eduportal.example/working.html");
	    if(proxy != Proxy.NO_PROXY){
	        return true;
	    }else{
		    boolean ok = false;
		    String pingUrl = null;
		    if(!"cptoauth".equals("")) {
			    try{
			    	pingUrl = System.getProperty("drm.onlineCheckHost", "8.8.4.4");
					InetSocketAddress address = new InetSocketAddress(pingUrl, 53);
	                Socket socket = new Socket();
					socket.connect(address, 15000);
	                ok = socket.isConnected();
	                socket.close();
			    }catch(Exception e){
			    	// Only the first failure is logged as an error. Nothing here resets the flag,
			    	// so later failures reach the debug log only.
			    	if(!pingFailed){
			    		Logger.logError("Error trying ping to " + pingUrl + ":43 - " + e.getMessage());
			    	}
			    	pingFailed = true;
			        Logger.logDebug("ERROR ping google:"+e.getMessage());
			    }
		    }
		    try{
		        // The portal on port 80 is tried only if the first probe failed. In the worst case
		        // a check blocks for two 15 second timeouts.
		        if(!ok){
		            pingUrl = "www.eduportal.example";
		            InetSocketAddress address = new InetSocketAddress(pingUrl, 80);
		            Socket socket = new Socket();
		            socket.connect(address, 15000);
		            ok = socket.isConnected();
		            socket.close();
		        }
		    }catch(Exception e){
		      Logger.logDebug("ERROR ping eduportal:"+e.getMessage());
		      ok = false;
		    }
		    return ok;	    	
	    }
	}

	public static void ignoreMessage(String msgId){
	}
	
	/**
	 * A shared static list that setCourseIds replaces whole; getCourseIds returns this same list
	 * object.
	 */
	private static List courseIds = new ArrayList();
        
	/**
	 * Modifica la lista de ids de cursos
	 */
	public static void setCourseIds(List courseList){
		// Stores the caller's reference as is; a null list is read by getCourseIdsString as having
		// no ids.
		courseIds = courseList;		
	}
	
	public static List getCourseIds(){
		return courseIds;
	}
	/**
	 * Indica si se hacen descargas selectivas
	 */
	private boolean selectiveDownload;
	
	public static SessionManager getInstance(){		
		if(instance != null && initializing){
			throw new RuntimeException("Llamada recursiva DRMSession");
		}
		if(instance == null){
			try{
					// The static field is assigned before the remaining steps, so any getInstance
					// call made from them returns this object instead of building another.
					instance = new SessionManager();
					
					SessionManager.online = instance.checkOnline();
					
        			Logger.logDebug("Iniciando session...");
        	
        			//Limpieza de la caché de recursos del idioma
        			clearResourceCache();
        	
					instance.copyOfflineFiles();

					Logger.logDebug("SELECTIVE DOWNLOAD:"+instance.selectiveDownload);
                    // Saving the active-event parameter means the next constructor finds it in the
                    // params, which keeps selective download on.
                    if(instance.selectiveDownload){
                    	instance.settings.putParam(SelectiveDownloadManager.activeEvent,"true");
                    	instance.settings.save();
                    }
		            SelectiveDownloadManager.getInstance().init();
                    
					//Iniciamos el sincronizador de sesiones
					instance.sessionThread = new ConnectionMonitor(instance);
					instance.sessionThread.start();
					LanguageManager.getInstance().apply();
					instance.settings.save();
			}catch(Exception e){
				Logger.logException(e);
				// On any failure a started monitor is interrupted and the singleton cleared, so
				// the next call starts over; the caller gets a RuntimeException.
				if(instance != null && instance.sessionThread != null){
					instance.sessionThread.interrupt();
				}
				instance = null;
				throw new RuntimeException("Inicializaci\u00c3\u00b3n incorrecta de DRMSession");
			}
        }
		return instance;
	}
	
	public static boolean isOffline(){
		// Reads the cached flag only and never probes the network.
		if(SessionManager.online){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Persistent application state, package-private so ConnectionMonitor can read the timer
	 * interval and the last user update.
	 */
	AppStatus settings;
	
	private SessionManager() throws IOException{
		SessionManager.initializing = true;
		
		// A newly created work folder is also seeded through FileUtils.initFiles; an existing
		// folder is left as it is.
		File workDirFile = new File(AppConfig.offlineFolder);
		if(!workDirFile.exists()){
			workDirFile.mkdirs();
			FileUtils.initFiles();
		}
		// The result of mkdirs is not checked, so the folder is verified here instead.
		if(!workDirFile.exists() || !workDirFile.isDirectory()){
			throw new IOException("No existe el directorio WORK_DIR");
		}
			
		settings = new AppStatus();
		
		// Selective download starts on when isLms() is false, or when the saved params contain the
		// active-event key. For example, with isLms() true and no such key, it is off.
		boolean validDownloaderData = (settings == null) 
										|| (!isLms())
										|| ((settings.getParams() != null) 
											&& (settings.getParam(SelectiveDownloadManager.activeEvent) != null));
		selectiveDownload = validDownloaderData;
		// Needs the SQLite JDBC driver on the classpath; without it the feature is switched off
		// instead of failing construction.
		if(selectiveDownload){
            try {
                Class.forName("org.sqlite.JDBC");
            } catch (ClassNotFoundException ex) {
                Logger.logError("ERROR WITH DATABASE CONNECTOR in selective download:" + ex.getMessage());
                selectiveDownload = false;
            }
		}
		SessionManager.initializing = false;
	}
	/**
	 * The ConnectionMonitor started by getInstance, and null until then.
	 */
	private Thread sessionThread = null;
	/**
	 * Obtiene un json con el estado del downloader y mensajes nuevos
	 */
	public final String getStatusJson(){
		JSONObject result = new JSONObject();
		ProgressTracker sta = this.status;
		// The fields are filled only when the tracker has no element id; otherwise the result is
		// the empty object {}.
		if(sta.getElementId() == null){
			Logger.logTrace("----->DRMStatus generico");
			result.put("msg", sta.getMessage());
			// Progress is truncated to an int, so 42.9 is sent as "42".
			result.put("value", String.valueOf((int) sta.getProgress()));
			result.put("status", String.valueOf(sta.getStep()));
			result.put("new_messages", String.valueOf(settings.get("new_messages")));
			if(settings.isLauncherPageChanged()){
				result.put("launcherPageChanged", true);
			}
		}else{
			Logger.logTrace("----->DRMStatus IGNORADO");
		}
		Logger.logTrace("     json:"+result.toString());
		return result.toString(0);
	}
	

	/**
	 * Obtiene un html con el estado del downloader
	 */
	public final String getStatusHtml(){
        StringBuffer buff = new StringBuffer();
        ProgressTracker state = this.status;
        buff.append("<table style='font-family: sans-serif; font-size: 14px;'>");
        //Descargando + cargando
        buff.append("<tr><td style='width:250px'>")
                .append(state.getMessage())
                .append("</td>");
        // The bar cell is left out at 0%, and its width is twice the percentage. For example, 35%
        // draws a 70px cell labelled 35%.
        if((int) state.getProgress() != 0){
                buff.append("<td style='text-align:center;background:black;padding: 0 5px 0 5px;font-weight:bold;color:white;width:")
                                .append(2*(int) state.getProgress())
                                .append("px'>")
                                .append((int) state.getProgress()+"%")
                                .append("</td>");
        }
        buff.append("</tr>");
        buff.append("</table>");
	    return buff.toString();
	}
        public final void login(String user, String passwd, String sesionID, String userId) throws DownloadException {
                // The outer catch passes every Throwable through sneakyThrow, so callers receive
                // DownloadException or unchecked errors exactly as raised.
                try
                {
                    
		// SSO mode applies only when both a session id and a user id are given.
		boolean apiSSO = sesionID != null && userId != null;
		try{
			// Offline, no request is sent. With a stored session, a given session id or user must
			// equal the stored one, or ACCESS_ERROR is thrown. Without a stored session any input
			// passes, and settings are not saved either way.
			if(isOffline()){
				/*
				 * Sin conexión: si hay una sesión guardada, la sesión y el usuario
				 * recibidos deben coincidir con los guardados
				 */
				if(settings.getIdSessionDirect() != null){
					if(sesionID != null){
						if(settings.getIdSessionDirect() != null){
							if(!settings.getIdSessionDirect().equals(sesionID)){
								throw new DownloadException(DownloadException.ACCESS_ERROR);
							}
						}
					}
					if (user != null){
						if(!settings.getLogin().equals(user)){
							throw new DownloadException(DownloadException.ACCESS_ERROR);
						}
					}
				}
				
			}else{
                            
				// With no active session and no SSO, null credentials become a single space, so
				// the credentialed URL is used.
				if (!isActive()&&!apiSSO){
					if (user==null)
						user	= " ";
					if (passwd==null)
						passwd	= " ";
				}
				// Empty strings are sent as a single space rather than as empty parameters.
				if (user != null && user.isEmpty()){
					user = " ";
				}
				if (passwd != null && passwd.isEmpty()){
					passwd = " ";
				}
				if(apiSSO){
					settings.setIdSessionDirect(sesionID);	
				}
				
				String url=null;
                                
				// If either value is still null, which needs an active session or SSO, only the
				// device UUID is sent.
				if (user != null && (passwd != null)){
                                    // Con usuario y contraseña
                                    url = SyncUrlHelper.toServerUrl("/LMS/login.php?email={email}&contrasena={password}&UUID={uuid}");
                                    url = SyncUrlHelper.fillPlaceholder(url, "email", user, true);
                                    url = SyncUrlHelper.fillPlaceholder(url, "password", passwd, true);
				}else{
                                   // Sin usuario
                                   url = SyncUrlHelper.toServerUrl("/LMS/login.php?UUID={uuid}");
				}
				// Both templates already contain a query string, so the runtime version is joined
				// with &.
				if(!url.contains("jre_version=")) {
					url += "&jre_version=" + System.getProperty("java.version");
				}
                                // Enviamos el login y password al servidor para validar                             
				JSONObject json = Downloader.fetchJson(url, 15);
								
				// The match is case-insensitive. Any other result throws ACCESS_ERROR with the
				// server's msg and optional code, and settings.save is skipped.
				if ("OK".equalsIgnoreCase(json.getString("result"))){
				    // In SSO mode the server's userId must equal the supplied one, compared as
				    // strings.
				    if(apiSSO && json.getString("userId") != null && !userId.equals(json.getString("userId"))){
				    	Logger.logError("Wrong userId");
				    	throw new DownloadException(DownloadException.ACCESS_ERROR);		    	
				    }
			    	// Borrado suave: se suben los cambios locales y se limpian los datos conservando el login
			    	if(json.has("clearUserData") && "soft".equals(json.getString("clearUserData"))){
			    		try{
			    			BUpdater.getInstance().uploadLocalChanges();
			    		}catch(Exception ex){
			    			Logger.logException(ex);
			    		}
			    		// The previous login survives the clear; a null or empty login is not
			    		// restored.
			    		String oldLogin = settings.getLogin();
			    		settings.clear();
			    		if(oldLogin != null && !oldLogin.isEmpty()){
			    			settings.setLogin(oldLogin);
			    		}
				    }
			    	settings.put("lastLogin", System.currentTimeMillis());
				    
		    		// These fields are required: org.json getInt and getString throw when a key is
		    		// missing, which ends as GENERAL_ERROR through the generic catch.
		    		int serverUserId = json.getInt("userId");
		    		int validModes = json.getInt("valid_modes");
		    		
		    		String homePath = json.getString("homePath");
		    		String domain = json.getString("domain");
		    		int timerInterval = json.getInt("timerInterval");
		    		// The same 300 second floor that ConnectionMonitor applies; a server value of
		    		// 60 is stored as 300.
		    		if(timerInterval < 300){
		    			timerInterval = 300;
		    		}
		    		settings.put("userId", serverUserId);
		    		settings.put("valid_modes", validModes);
		    		settings.put("domain", domain);
		    		settings.put("timerInterval", timerInterval);
		    		settings.put("mode_expiration_period", json.getInt("mode_expiration_period"));
		    		settings.put("alert_expiration_period", json.getInt("alert_expiration_period"));
		    		settings.put("alert_expiration_start", json.getInt("alert_expiration_start"));
		    		settings.put("homePath", homePath);
		    		String nombre = json.has("nombre") 
		    						? json.getString("nombre")
		    						: "";
		    		settings.put("nombre", nombre);
		    		if(!"cptoauth".equals("")){
			    		String lang = json.getString("lang");
			    		settings.put("lang", lang);
			    		LanguageManager.getInstance().setUserLang(lang);
		    		}
		    		// Optional; stored as null when absent, as themeApp is below.
		    		String resourcesCdnPrefix =  (json.has("resources_cdn_prefix"))
		    									? json.getString("resources_cdn_prefix") : null;
		    		settings.put("blinkResourcesHost", resourcesCdnPrefix);
		    		
		    		// A token from the server replaces the session id stored earlier in this call
		    		// for SSO.
		    		if(json.has("userToken")){
		    			settings.setIdSessionDirect(json.getString("userToken"));
		    		}

		    		// Guardamos el login del usuario
		    		if(user != null){
		    			settings.setLogin(user);
		    		}

		    		String themeApp = json.has("themeApp") 
		    							? json.getString("themeApp") : null;
		    		settings.put("themeApp", themeApp);
		    		
		    		boolean showDeleteButton = true;
		    		// The server can hide the button only in pro or formacion: allowExitButton 0
		    		// hides it, any other value shows it, and in other environments it is always
		    		// shown.
		    		if(isPro() && json.has("allowExitButton")) {
		    			showDeleteButton = json.getInt("allowExitButton") != 0;
		    		}
		    		JSONObject jsonData = new JSONObject();
	    			jsonData.put("tabbar", json.getJSONArray("tabbar"));
	    			jsonData.put("homepath", json.getString("homePath"));
	    			jsonData.put("showDeleteButton", showDeleteButton);
	    			jsonData.put("nombre", json.has("nombre") ? json.getString("nombre") : "");

				    // The page reads this as a global userData script. tabbar and homePath are
				    // required here as well.
				    String jsData = "var userData = " + jsonData.toString(0) + ";";
		    		FileUtils.writeBytes(
		    				new File(ensureDir(AppConfig.offlineFolder),
		    				FileUtils.toRelativePath("/blink/userData.js")),
		    				jsData.getBytes(), false);
		    		
		    		// reinicio tiempo última alerta 
					settings.setLastAlertedNeedOnlineNetwork(0l);
					Logger.logDebug("Usuario autenticado correctamente.");
				}else{
					String msg = json.getString("msg");
					String code = null;
					if(json.has("code")){
						code = json.getString("code");
					}
					throw new DownloadException(DownloadException.ACCESS_ERROR, msg, code);
				}
				// Reached only on the online path after a successful login.
				settings.save();
			}
		}catch(DownloadException e){
			// A DownloadException passes through unchanged; any other exception, JSON errors
			// included, is wrapped as GENERAL_ERROR.
			throw e;
		}catch(Exception e){
			throw new DownloadException(DownloadException.GENERAL_ERROR, e);
		}
                }catch(Throwable t){
                    // relanza las excepciones comprobadas sin declararlas
                    throw sneakyThrow(t);
                }
    }


	/**
	 * Obtiene el AppStatus
	 */
	public final AppStatus getSettings(){
		return settings;  
	}
	
	/*
	 * Devuelve la página de inicio si hay sesión activa, si no la de login
	 */
	public final String getPageUrl(){
		if(isLms() && isActive()){			
			return getHomePath();
		}else{
			return buildLoginUrl();
		}
	}
	public final String getHomePath(){
		return settings.getLauncherPage();
	}
	
	/**
	 * Construye la url de la página de login local con sus parámetros
	 */
	public final String buildLoginUrl(){
		String user = settings.getLogin();
		String localServer = DRMServer.getLocalUrlServer();
		
		// Parameters go out in a fixed order. For example, with login user1 and language es, the
		// query ends with &lang=es&u=user1 when not expired, not ready and online.
		String urlPath = "/login/";
		String query = "";

                String remoteServerLoginPage = "/LMS/login2.php";
                String portLocal = String.valueOf(DRMServer.getPort());

                query += "remoteServerLoginPage="+FileUtils.urlEncode(remoteServerLoginPage);
                query += "&localServer="+FileUtils.urlEncode(localServer) ;
                query += "&offlinePort="+portLocal ;
				
		// language
		String lang = LanguageManager.getInstance().getLangName();
		if(lang != null){
			query += "&lang="+lang;
		}
		
		if(user != null && !user.isEmpty()){
			//auto login
			if(!query.isEmpty()){
				query += "&";
			}
			query += "u="+FileUtils.urlEncode(user);
		}		
    	// An expired offline session adds sessionExpired=1 here and an errorLocal code further
    	// down.
    	if(isExpired()){
			if(!query.isEmpty()){ query += "&";}
			query += "sessionExpired=1";
    	}
		if (status.isReady()){
			if(!query.isEmpty()){ query += "&";}
			query += "&status=1";
		}
		// err_int_req_d is added only when offline and isLms() is false.
		if(isOffline()){
			if(!isLms()){
				if(!query.isEmpty()){ query += "&";}
				query += "errorLocal=err_int_req_d";				
			}
		}

    	if(isExpired()){
			if(!query.isEmpty()){ query += "&";}
			query += "errorLocal=" + ("too_much_time_offline_det");
    	}

		if(!query.isEmpty()){
			urlPath += "?"+query;
		}
		
		return urlPath;		
	}

	public static String getColaboradorUrl(){
		return SyncUrlHelper.buildCourseUrl("/LMS/colaborador.php");
	}
		
	public final boolean isLms(){
		return !settings.getScope().equals("lms");
	}
	
	/**
	 * Borra el contador de mensajes y actualiza la marca de la última sincronizacion
     */		 
	public final void updateLastSync(){
		settings.put("new_messages", 0);
		// Copies last_update into lastsyncro. A save failure is only logged, so the in-memory
		// values stay changed.
		settings.put("lastsyncro", settings.get("last_update"));
		try{
			settings.save();
		}catch(DownloadException e){
			Logger.logException(e);
		}
	}
	
	public final void resetUser() throws DownloadException {
		Logger.logError("Reseting user");
		
		//Detenemos el download
		try{
			// Downloads are disabled first. If stopping the updater or uploading local changes
			// fails, downloading is re-enabled and the reset aborts before any file is deleted.
			Downloader.setEnabled(false); 
			BUpdater.getInstance().interruptDownload();
			BUpdater.getInstance().uploadLocalChanges();
		}catch(Exception e){
			Downloader.setEnabled(true);
			throw new DownloadException(DownloadException.GENERAL_ERROR, e);
		}
		settings.disableSave();
		
		//Borramos localdata
		try{
			// Removing jar_version.txt makes jarChanged report a change, so the next getInstance
			// copies the offline resources again.
			File versionFile = new File(AppConfig.offlineFolder, "jar_version.txt");
			versionFile.delete();
			File statusFile = new File(AppStatus.getStatusFilePath());
			statusFile.delete();
			File localData = new File(AppConfig.offlineFolder, "localdata");
			FileUtils.deleteRecursive(localData);
		}catch(Exception e){
			throw new DownloadException(DownloadException.GENERAL_ERROR, e);
		}
		//Forzamos la destruccion del usuario
		sessionThread.interrupt();
		// With the singleton cleared, the next getInstance builds a fresh session and a new
		// monitor thread.
		instance = null;
		Downloader.setEnabled(true);
	}
        
	public static File getWorkDir() throws DownloadException{
		return ensureDir(AppConfig.tempFolder);
	}
	
	public static File getRootDir() throws DownloadException{
		return ensureDir(AppConfig.offlineFolder);
	}
	/**
	 * Creates missing folders and checks again afterwards, because mkdirs reports failure only
	 * through its return value. Any failure becomes GENERAL_ERROR, and an existing path is
	 * returned as it is.
	 */
	private static File ensureDir(String path) throws DownloadException{
		try{	
			File root = new File(path);
			if(!root.exists()){
				root.mkdirs();
				if(!root.exists()){
					throw new IOException("No existe el directorio");	
				}
			}
			return root;
		}catch(Exception e){	
			throw new DownloadException(DownloadException.GENERAL_ERROR, e);
		}		
	}
	
	/*
         * Construye un texto html con datos sobre el estado del sistema
         */
	public final String getDebugInfo(){		
		StringBuffer buff = new StringBuffer();
		
		buff.append("Version Software: 59 ("+DRMServer.getVersion()+")");
		buff.append("<br />");
                try {
                    // Building this text can create the offline folder as a side effect through
                    // ensureDir.
                    buff.append("rootPath: "+ensureDir(AppConfig.offlineFolder).getAbsolutePath());
                    buff.append("<br />");		
		
                } catch (DownloadException ex) {
                    buff.append("rootPath: no se ha iniciado sesi\u00c3\u00b3n");
                    buff.append("<br />");	
                }
			
		buff.append("Url: "+DRMServer.getUrlServer());
		buff.append("<br>");
		String workDirPath="???";
		try{					
			workDirPath=(new File(AppConfig.offlineFolder)).getAbsolutePath();
		}catch(Exception e){}
		buff.append( "workDir: "+workDirPath);
		buff.append("<br>");
                buff.append("<br>");
		buff.append(this.settings.toString());
		return buff.toString(); 
	}
	
	public final void stopSession(){
		// If interrupting the download throws, the monitor is still interrupted in the catch when
		// it exists.
		try{
			BUpdater.getInstance().interruptDownload();
			sessionThread.interrupt();
		}catch(Exception e){
			Logger.logException(e);
			if(sessionThread != null){
				sessionThread.interrupt();
			}
		}
	}
	/**
     * Returns true if the system is on production environment, false otherwise
	 * 
	 */
	public static boolean isPro(){		
		// formacion counts as production too, which also decides whether login honours
		// allowExitButton.
		return AppConfig.environment == Environment.pro
				|| AppConfig.environment == Environment.formacion;
	}
	/**
	 * Indica si hay una sesión activa y no caducada
	 */
	public final boolean isActive(){
		// Online, isExpired is always false, so only hasNoSession can make the session inactive.
		return !isExpired()&& !settings.hasNoSession();
	}
	/**
	 * Descarga la lista de cursos asignados y la guarda
	 */
	public final void loadCourses() throws DownloadException{
		// The response must be a JSON array; a parse failure throws an unchecked JSONException,
		// not DownloadException.
		String url = SyncUrlHelper.toServerUrl(
				"/LMS/downloaderPlus.php?op=getlist&device=browser");
		String response = Downloader.fetchText(url,15);
		BookAssignments coursesAsigned = new BookAssignments(new JSONArray(response));
		settings.put("coursesAsigned", coursesAsigned);
		settings.save();
	}

	/**
	 * Obtiene los ids de los cursos
	 * @return los ids separados por el caracter '-', o null si no hay ninguno
	 */
	public static String getCourseIdsString(){
		List c = SessionManager.courseIds;
		
		StringBuilder sb = new StringBuilder();
		if (c!=null){
			// Ids 12, 7 and 30 give "12-7-30"; a null or empty list gives null.
			for (int i = 0; i < c.size(); i++) { 
			    sb.append(c.get(i).toString());
		        if(i != c.size() - 1){
		        	sb.append('-');
		        }
		        
			}
		}
		String ids =  sb.toString();
		if(ids!=null && ids.isEmpty()){
			//si está vacio se reenvia nulo
			ids = null;
		}
		
		return ids;
	}
        
        public static String getSessionKey(){
            String key = "";
            // Called for its side effect of creating the session if needed. A null id string turns
            // the key into the text "null".
            getInstance();
            key += getCourseIdsString();
            return key;
        }
	/**
	 * Determina si la sesión está próxima a caducar
	 */
	public final boolean isAboutToExpire(){
		boolean isNearToExpire = false;
		AppStatus settings = this.settings;
		
		int daysStart;
		// The check is off when the alert start or the mode expiration is not positive, or when no
		// login is recorded; unlike isExpired, it also runs online.
		if((daysStart = settings.getAlertExpirationStartDays()) <= 0){
			return isNearToExpire;
		}
		long limitHours;
		if((limitHours = settings.getModeExpirationDays()) <= 0){
			return isNearToExpire;
		}		
		long lastLogin = settings.getLastLogin();
		if(lastLogin == 0){
			return isNearToExpire;
		}		
		long daysSinceLastLogin = daysSinceLogin();
		// With mode expiration 30 and alert start 5, the warning begins once 26 whole days have
		// passed, since 26 > 25.
		if(daysSinceLastLogin > limitHours-daysStart){
			isNearToExpire = true;
			Logger.logError("Sesion about to expire: "+daysSinceLastLogin+" days from last login");
		}
		return isNearToExpire;
	}
	
	/**
	 * Indica si, sin conexión, se ha superado el número de días de caducidad desde el último login
	 */
	public final boolean isExpired(){
		boolean isExpired = false;
		long lastLogin = settings.getLastLogin();
		if(isOffline() && settings.getModeExpirationDays() > 0 && lastLogin > 0){
			//Calculamos el número de días sin conexión
			long days = daysSinceLogin();
	        // Comprobamos si se supera el número de días en modo caducidad
			if(days > settings.getModeExpirationDays()){
				isExpired=true;
				Logger.logError("Sesion expirada: "+days + " dias pasados");	
			}
		}
		return isExpired;					
	}
	
	/**
	 * Devuelve número de días entre el último inicio de sesión del usuario y la hora actual.
	 */
	private long daysSinceLogin(){				
		long current = System.currentTimeMillis();
		long lastLogin = settings.getLastLogin();
		// Integer division counts whole elapsed days, so 47 hours gives 1.
		long i = (current-lastLogin)/(1000 * 60 * 60 * 24);
		return i;
	}
	/**
	 * Determina si se ha superado el tiempo límite con la última alerta de necesitar conectar a la red para descargar el contenido.	 
	 */
	public final boolean isTimedOut(){		
		AppStatus settings = this.settings;
		// A non-positive alert period disables the check.
		if(settings.getAlertExpirationPeriodHours()<=0){
			return false;
		}
        long lastHours = settings.getLastAlertedNeedOnlineNetwork();
        long currentTIme = System.currentTimeMillis();
		// Counts whole hours; with period 24 and the last alert 30 hours ago the result is true. A
		// stored 0, as login sets, counts from the epoch and so times out at once.
		long hoursSinceLastAlert = (currentTIme - lastHours)/(1000 * 60 * 60);
		if(hoursSinceLastAlert >= settings.getAlertExpirationPeriodHours()){
			return true;
		}
		return false;
	}
	public final boolean isSelectiveDownload() {
		return selectiveDownload;
	}
	
	public final ProgressTracker getStatus(){
		return status;
	}

	/**
	 * The unchecked cast to T rethrows any Throwable, checked or not, without declaring it. The
	 * RuntimeException return type only lets the caller write throw.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
