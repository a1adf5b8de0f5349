/*
 * Base for request handlers. process takes the operation name that DRMRequest parsed and calls the
 * public no-argument method of that name on the concrete subclass by reflection, so each operation
 * is just a method. The constructor gets the request from the given HandlerItf and gets the shared
 * SessionManager instance, and every reply goes back through that HandlerItf. loginHandler runs
 * the shared login flow and answers with a body starting OK or ERR, or with a redirect.
 */
package com.pelvilio.drm.handler;

import com.pelvilio.drm.common.BUpdater;
import com.pelvilio.drm.common.DownloadException;
import com.pelvilio.drm.common.SessionManager;
import com.pelvilio.drm.util.AppStatus;
import com.pelvilio.drm.util.FileUtils;
import com.pelvilio.drm.util.LanguageManager;
import com.pelvilio.drm.util.Logger;
import com.pelvilio.drm.util.SyncUrlHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

abstract class BaseHandler {

	/**
	 * Held only weakly; getHandler returns whatever this reference still holds.
	 */
	private WeakReference handler;

	protected DRMRequest request;
	protected SessionManager session;

	
	public void process() throws IllegalAccessException, NoSuchMethodException,  InvocationTargetException {
		
		String operation = request.getOperation();
		
		// la operacion se resuelve por reflexion como metodo publico sin parametros
		Method m;
		// getMethod finds public no-argument methods, inherited ones included, and an unknown
		// operation throws NoSuchMethodException to the caller; the URL /drm:DRMinit gives
		// operation DRMinit, which calls DRMinit() on a DRMHandler.
		m = getClass().getMethod(operation);
		m.invoke(this);

	}

	public BaseHandler(HandlerItf handler) {
		this.handler = new WeakReference<>(handler);
		// The weak reference must be set first, since getHandler reads it to fetch the request.
		this.request = getHandler().req;
		this.session = SessionManager.getInstance();
	}

	protected HandlerItf getHandler() {
		return (HandlerItf)handler.get();
	}

	public DRMRequest getRequest() {
		return getHandler().req;
	}
	
	public void sendCmd(String msg) throws IOException {
		sendCmd("text/html; charset=utf-8", msg);
	}

	public void sendCmd(String mimetype, String msg) throws IOException {
		getHandler().sendCmd(mimetype, msg);
	}

	public void sendError(String code, String message) throws IOException {
		getHandler().sendError(code, message);
	}

	public void sendRedirect(String location) throws IOException {
		getHandler().sendRedirect(location);
	}

	/**
	 * Send install progress.
	 * 
	 * @param install install in progress
	 * @param url page to refresh to
	 */
	public void sendInstallProgressPureOffline(boolean install,
			String url) throws IOException {
			getHandler().sendInstallProgressPureOffline(install,url);
	}
	
	
	public void loginHandler() throws IOException {
    	
		if (!session.getSettings().isLoaded()) {
			getHandler().redirectAlertMessage(LanguageManager.getString("error_reading_status"), "/drm:DRMexit");
			return;
		}
		
    	String login = request.getParam("login");
		String contrasena = request.getParam("contrasena");
		String idSessionDirect = request.getParam("IDSESSIONDIRECT");
		
		//verifico el primer parametro de entrada, si no existe puede ser el modo redirect del login
		String userToken = request.getParam("userToken");
		boolean redirectLogin = false;
		
		// A userToken replaces any IDSESSIONDIRECT value, and the redirect flow needs both
		// userToken and userId.
		if (userToken != null) {
			idSessionDirect = userToken;
		}
		
		String userId = request.getParam("userId");
		if (userToken != null && userId != null) {
			redirectLogin = true;
		}
		
		// With no id in the request, the id stored in the settings is used.
		if (idSessionDirect == null) {
			idSessionDirect = session.getSettings().getIdSessionDirect();
		}
		
		// When a session id is present, an empty password is passed on as null.
		if (idSessionDirect != null && contrasena != null && contrasena.isEmpty()) {
			contrasena = null;
		}
		String urlPrismas = request.getParam("return");

    	try {
    		// if user is not logged and device is offline show error
    		if (!session.isLms() && (SessionManager.isOffline())) {
	    		sendCmd("ERR"+LanguageManager.getString("err_int_req_d"));
	    		return;
    		}

    		// if user is not active and device is offline show error
    		if (!session.isActive() && (SessionManager.isOffline())) {
	    		sendCmd("ERR"+LanguageManager.getString("require_connection"));
	    		return;
    		}

    		session.login(login, contrasena, idSessionDirect, userId);
    		session.loadCourses();
    		
			// bookszipsInstall always returns false, so the flow never stops here.
			if (bookszipsInstall(redirectLogin))
				return;
			
			if (urlPrismas != null) {
				sendRedirect(FileUtils.resolveRedirectUrl(urlPrismas));
				return;
			}

    		boolean wizardMode = false;
    		AppStatus settings = session.getSettings();
    		Object validModes = settings.get("valid_modes");
    		if (validModes != null) {
    			// Bit 2 of valid_modes selects wizard mode: 3 gives 3 & 2 = 2, so wizard mode; 1
    			// gives 0, so the getColaboradorUrl reply.
    			int modes = (Integer) validModes;
	    		if ((modes & 2) == 2) 
	    			wizardMode = true;
    		}
    		if (wizardMode) {
    			BUpdater.getInstance().sync(false);
    			if (session.isLms()) {
    				sendCmd("OK"+session.getPageUrl());
    			} else {
    				if (redirectLogin) {
    					Logger.logDebug("REDIRECT LOGIN2");
    					sendRedirect(SyncUrlHelper.buildLoginUrl());
    				} else {
    					sendCmd("OK");
    				}
    			}
    		}
    		else {
    			sendCmd("OK" + SessionManager.getColaboradorUrl());
    		}
    			
	    		
		} catch (DownloadException e) {
			Logger.logException(e);
			// Redirect logins get an error page instead of an ERR body; only the detail
			// login_error_too_many_devices is passed through, and every other failure maps to
			// error_unknown.
			if (redirectLogin) {
				String redirectError = "error_unknown";
				if (e.detail != null && e.detail.equals("login_error_too_many_devices")) {
					redirectError = "login_error_too_many_devices";
				}
				getHandler().redirectLoginPageWithErrorLocal(redirectError);
				
			} else {
	    		String msg = e.getMessage();
	    		if (msg == null || msg.isEmpty())
	    			msg = LanguageManager.getString("error_unknown");
		    	// Failures with code ACCESS_ERROR are kept out of logLoginError.
		    	if (e.code != DownloadException.ACCESS_ERROR) {
		    		SyncUrlHelper.logLoginError(login, SyncUrlHelper.logException(e));
				}
	    		sendCmd("ERR"+msg);
			}
    		
    	} catch (Exception e) {
			Logger.logException(e);
			SyncUrlHelper.logLoginError(login, SyncUrlHelper.logException(e));
    		sendCmd("ERR"+LanguageManager.getString("error_unknown"));
    	}
    }

	private boolean bookszipsInstall(boolean forRedirectLogin) {
		return false;
	}
}
