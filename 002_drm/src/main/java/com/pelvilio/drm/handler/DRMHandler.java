package com.pelvilio.drm.handler;

import com.pelvilio.drm.DRMServer;
import com.pelvilio.drm.common.AppConfig;
import com.pelvilio.drm.common.BUpdater;
import com.pelvilio.drm.common.DownloadException;
import com.pelvilio.drm.common.SessionManager;
import com.pelvilio.drm.http.Downloader;
import com.pelvilio.drm.util.LanguageManager;
import com.pelvilio.drm.util.Logger;
import com.pelvilio.drm.util.SyncUrlHelper;

import java.awt.SplashScreen;
import java.io.IOException;
import java.net.HttpURLConnection;

public class DRMHandler extends BaseHandler {

	public DRMHandler(HandlerItf handler) {
		super(handler);
	}

	public void DRMdebug() throws IOException {
		String response = session.getDebugInfo();
		sendCmd(response);
	}

	public void DRMinit() throws DownloadException, IOException {
		
		//closeSplashScreen
		try {
			final SplashScreen splashScreen = SplashScreen.getSplashScreen();
			if (splashScreen != null) {
				splashScreen.close();
			}
		} catch (Exception e) {}
		
		// borramos valor de idioma del actual usuario al hacer un DRMinit
		LanguageManager.clearActiveLang();
		Downloader.setEnabled(true);
		Logger.logDebug("DRMinit");
		String afterInstalling = request.getParam("afterInstalling");
		String showLogin = request.getParam("showlogin");
		if (showLogin != null && showLogin.equals("true")) {
			String url = session.buildLoginUrl();
			url = SyncUrlHelper.setQueryParam(url, "showlogin", "true");
			getHandler().sendRedirect(url);
			return;
		}
		
		if (!session.getSettings().isLoaded()) {
			
			// comparacion fija de configuracion: siempre se muestra el mensaje de error
			if ("cptoauth".equals("")) 
				getHandler().sendRedirect("/drm:DRMreset");
			else 
				getHandler().redirectAlertMessage(LanguageManager.getString("error_reading_status"), "/drm:DRMexit");
			return;
		}

		// setting pre-configuration values to status.dat, hosts and langs
		String languageSelected = request.getParam("languageSelected");
		if (languageSelected != null) {
			setPreConfigurationValuesPrismas(languageSelected);
		}

		// si no estamos logueados redirigimos a la pagina de login
		if (!session.isLms()) {
			try {
				getHandler().redirectLoginPage();
				return;
			} catch (Exception e) {
				sendCmd("ERR ERROR Loading login page");
				return;
			}
		}

		Logger.logDebug("User already logged");
		// si el usuario ha sufrido un bloqueo, no puede saltar al servidor, hay que borrar los campos existentes y redirigir.
		if (session.getSettings().hasNoSession()) {
			Logger.logError("User blocked init");
			getHandler().redirectLoginPage();
			return;
		}
		
		// if user is logged but the session is expired
		if (session.isExpired()) {
			Logger.logError("Expired session init");
			getHandler().redirectLoginPage();
			return;
		}
		
		// comprobamos si ha cambiado la fecha de validez de los contenidos asignados
		if (session.getSettings().getCoursesAssigned() != null) {
			Logger.logDebug("Checking courses assigned");
			// si no estamos offline comprobamos si hay nuevos
			// contenidos asignados
			if (!SessionManager.isOffline()) {
				try {
					session.loadCourses();
				} catch (Exception e) {
					Logger.logDebug("courses assigned not updated:"+e.getMessage());
				}
			}
				
			if (session.getSettings().getCoursesAssigned().isExpired(AppConfig.defaultMode)) {
				// si la fecha almacenada esta anterior a hoy devolvemos el error err_expire 
				Logger.logError("Assigned courses have expired");
				session.getSettings().clearIdSessionDirect();
				session.getSettings().save();
				getHandler().cptManageErrors(HandlerItf.CPT_ERROR.err_expire);
				return;
			}
			
			if (session.getSettings().getCoursesAssigned().isExpiringSoon(AppConfig.defaultMode)) {
				// si la fecha almacenada esta proximo a expirar y no venimos de una actualizacion de aplicacion 
				// mostramos el error err_about_to_expire
				if (afterInstalling == null || !afterInstalling.equals("true")) {
					if (showLogin == null) {
						Logger.logError("Assigned courses about to expire");
						getHandler().cptManageErrors(HandlerItf.CPT_ERROR.err_about_to_expire);
						return;
					}
				}
			}
		}
		
		// si no estamos offline llamamos login REST para refrescar contenidos asignados y modo de trabajo
		if (!SessionManager.isOffline()) {
			// vuelvo a loguear en el servidor en caso de que haya cambiado el themeapp
			String oldThemeApp = session.getSettings().getThemeApp();
			try {
				session.login(null, null, 
					session.getSettings().getIdSessionDirect(), null);
			} catch (DownloadException e) {
				// si volvemos a tener error de acceso volvemos a pedir login
				SyncUrlHelper.logLoginError(null, "DRMinit: "+SyncUrlHelper.logException(e));
				if (e.code == HttpURLConnection.HTTP_FORBIDDEN) {
					getHandler().redirectAlertMessage(LanguageManager.getString("error_unknown"), "/drm:DRMexit");
					return;
				} else if (e.code == DownloadException.ACCESS_ERROR) {
					Logger.logError("ERROR ACCESO DRMinit message:"+e.getMessage());
					
					// destruimos la sesion para que no vuelva a saltar al servidor
					session.getSettings().clearIdSessionDirect();
					session.getSettings().save();
					getHandler().redirectInitPage();
					return;
				} else {
					Logger.logException(e);
				}
	        } catch (Exception ex) {
				SyncUrlHelper.logLoginError(null, "DRMinit: "+SyncUrlHelper.logException(ex));
				Logger.logException(ex);
	        }
			String newThemeApp = session.getSettings().getThemeApp();
			// si el tipo de themeapp a cambiado hay que volver descargar el LMS
			if (shouldReDownloadLMS(oldThemeApp, newThemeApp)) {
				Logger.logInfo("-- Download again LMS themeappOLD:"+oldThemeApp+" themeappNEW:"+newThemeApp);
				session.getSettings().put("scope", "lms");
				session.getSettings().put("last_update", null);
				
				BUpdater.getInstance().sync(false);
				
				sendRedirect(SyncUrlHelper.buildLoginUrl());												
				return;
			}
			BUpdater.getInstance().sync(false);
		}
		
		sendRedirect(session.getPageUrl());
	}

	public void DRMreset() throws DownloadException, IOException {

		Logger.logDebug("DRMreset");
		session.resetUser();
		Downloader.setEnabled(true);
		
		// Compruebo si hay parametro logout
		String logout = request.getParam("logout");
		if (logout != null && logout.equals("true")) {
			Logger.logDebug("reset logout true");
			String url = session.buildLoginUrl();
			url = SyncUrlHelper.setQueryParam(url, "logout", "true");
			getHandler().sendRedirect(url);
			return;
		}
		
		getHandler().redirectInitPage();
		
	}
	
	public void DRMlogin() throws IOException {

		Logger.logDebug("DRMlogin");
		loginHandler();
	}

	public void DRMstatus() throws IOException {
		String statusJson = session.getStatusJson();
		sendCmd("application/json", statusJson);
	}

	public void DRMexit() throws DownloadException, IOException {
		// Comprobar que la llamada es correcta para el exit
		String subname = request.getParam("subname");
		Logger.logDebug("subname param:"+subname);
		
		if (subname != null && !"".equals(subname.trim())) {
			Logger.logDebug("Exit ignored ");
			return;
		}
		
		String identification = request.getParam("identification");
		Logger.logDebug("identification param:"+identification);
		
		if (identification != null && !SessionManager.getSessionKey().equals(identification.trim())) {
			Logger.logDebug("Exit ignored");
			return;
		}
		
		Logger.logDebug("Cerrando socket servidor...");

		try {
			// Deshabilitamos procesamiento peticiones al proxy
			Downloader.setEnabled(false);
	
			// If exit while downloading, interrupt download
			BUpdater.getInstance().interruptDownload();
	
			// Subo los cambios locales
			BUpdater.getInstance().uploadLocalChanges();
		} catch (Exception e) {
			Logger.logException(e);
		}
		
		session.getSettings().save();

		String offlineMessage = LanguageManager.getString("offlinepc_closed");
		sendCmd("<body>"+offlineMessage+"</body>");
		
		DRMServer.stopServer();
		
		// Exit de la aplicacion
		System.exit(0);
	}
	
	public void DRMmessage() throws IOException {
		
		String msg = LanguageManager.getString(request.getParam("message"));
		sendCmd(msg);
	    
    }
	
	
	private boolean shouldReDownloadLMS(String old, String next) {
		if (old == null) old = "responsive";
		if (next == null) next = "responsive";
		if (!old.equals(next)) {
			return true;
		}
		return false;
	}	
	
	private void setPreConfigurationValuesPrismas(String languageSelected) {
		if (languageSelected == null) {
			Logger.logError("Trying to set preconfig values with null param");
			return;
		}

		//set host
		String hostUrl = null;
		if ("ES".equals(languageSelected)) 
			hostUrl = "https://portal-es.example";
		if ("CA".equals(languageSelected)) 
			hostUrl = "https://portal-ca.example";
		if ("VA".equals(languageSelected)) 
			hostUrl = "https://portal-va.example";
		if ("EU".equals(languageSelected)) 
			hostUrl = "https://portal-eu.example";
		if ("EN".equals(languageSelected)) 
			hostUrl = "https://portal-es.example";
		if (hostUrl != null) {
			Logger.logDebug("SET host: "+hostUrl);
			DRMServer.setUrlServer(hostUrl);
			session.getSettings().putParam("hostSelected", hostUrl);
		}
		//set lang
		if (languageSelected != null) {
			Logger.logDebug("SET login language: "+languageSelected);
			LanguageManager.getInstance().setUserLang(languageSelected);
			session.getSettings().put("lang", languageSelected);
		}
		
		try {
			session.getSettings().save();
		} catch (DownloadException e) {
			Logger.logError("ERROR saving status in set preconfiguration "+e.getMessage());
		}
	}
	
}
