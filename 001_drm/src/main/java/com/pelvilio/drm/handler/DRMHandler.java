/*
 * Implements the drm operations that process() reaches by name: startup routing, user reset,
 * login, status, shutdown and message lookup. DRMinit walks a fixed order of checks: settings
 * validity, optional language and host preselection, LMS session, blocked or expired session, and
 * assigned-course dates. When online, it then logs in again with the stored session id and starts
 * a content sync before redirecting to the session page. All operations share the SessionManager
 * singleton, its settings, and the Downloader switch that DRMinit and DRMreset turn on and DRMexit
 * turns off.
 */
package com.pelvilio.drm.handler;

import com.pelvilio.drm.DRMServer;
import com.pelvilio.drm.http.Downloader;
import com.pelvilio.drm.common.AppConfig;
import com.pelvilio.drm.common.SessionManager;
import com.pelvilio.drm.common.ContentUpdater;
import com.pelvilio.drm.common.DownloadException;
import com.pelvilio.drm.common.DrmException;
import com.pelvilio.drm.util.AppLogger;
import com.pelvilio.drm.util.OperationKind;
import com.pelvilio.drm.util.RemoteLogger;
import com.pelvilio.drm.util.ResourceUrls;
import com.pelvilio.drm.util.Translations;

import java.awt.SplashScreen;
import java.io.IOException;
import java.net.HttpURLConnection;


public class DRMHandler extends BaseHandler {

    public DRMHandler(HandlerItf handler) {
        super(handler);
    }

	
	public void DRMdebug() throws IOException {

        sendCmd(this.session.getDebugInfo());
	}

    
	public void DRMinit() throws DrmException, IOException {
	    

        // Closing the splash is best effort; any exception, for instance where no display is
        // available, is swallowed so startup carries on.
        try {
            SplashScreen splash = SplashScreen.getSplashScreen();
            if (splash != null) {
                splash.close();
            }
        } catch (Exception e) {
        }



	    Translations.clearActiveLanguage();

        // Downloads are switched back on here because DRMexit switches them off.
        Downloader.setEnabled(true);

        AppLogger.logWarning("DRMinit");

        String afterinstalling = this.request.getParam("afterInstalling");
        String showLogin = this.request.getParam("showlogin");

        // showlogin=true short-circuits every other check and sends the user to the login URL with
        // the flag kept.
        if ((showLogin != null) && (showLogin.equals("true"))) {

            String prismaUrl = this.session.buildLoginUrl();
            prismaUrl = ResourceUrls.setQueryParam(prismaUrl, "showlogin", "true");

            getHandler().sendRedirect(prismaUrl);

            return;
        }

        if (!this.session.getSettings().isValid()) {


            if ("cptoauth".equals("")) {

                getHandler().sendRedirect("/drm:DRMreset");

            } else {

                getHandler().redirectAlertMessage(Translations.translate("error_reading_status"), "/drm:DRMexit");
            }
            return;
        }
        
        
        
        String language = this.request.getParam("languageSelected");
        
        // A language picked on the login screen fixes the host and language before the session
        // checks below.
        if (language != null) {
            
            setPreConfigurationValuesPrismas(language);
        }
        

        // Without an LMS session the login page is shown; if even that fails, a plain error text
        // is sent instead.
        if (!this.session.isLms()) {

            try {

                getHandler().redirectLoginPage();

            } catch (Exception e) {

                sendCmd("ERR ERROR Loading login page");
            }

            return;
        }

        AppLogger.logWarning("User already logged");

        // A blocked or expired session also goes back to the login page without contacting the
        // server.
        if (this.session.getSettings().hasNoSession()) {

            AppLogger.logDebug("User blocked init");

            getHandler().redirectLoginPage();

            return;
        }

        if (this.session.isExpired()) {

            AppLogger.logDebug("Expired session init");

            getHandler().redirectLoginPage();

            return;
        }


        if (this.session.getSettings().getCoursesAssigned() != null) {

            AppLogger.logWarning("Checking courses assigned");

            // The course list is refreshed only when online, and a failed refresh is only logged,
            // so the checks below use whatever course data the settings already hold.
            if (!SessionManager.isOffline()) {

                try {
                    this.session.loadCourses();
                } catch (Exception e) {
                    AppLogger.logWarning("courses assigned not updated:" + e.getMessage());
                }

            }

            // When this first course check holds, the stored session is cleared and saved before
            // the expiry error is shown, so the next init finds no session.
            if (this.session.getSettings().getCoursesAssigned().isAccessAllowedNow(AppConfig.DEFAULT_SIZE)) {

                AppLogger.logDebug("Assigned courses have expired");

                this.session.getSettings().clearSession();
                this.session.getSettings().save();


                getHandler().cptManageErrors(HandlerItf.CPT_ERROR.err_expire);

                return;

            } else if (this.session.getSettings().getCoursesAssigned().isAccessAllowedWithGrace(AppConfig.DEFAULT_SIZE)) {

                // The about-to-expire warning is skipped right after installing and whenever a
                // showlogin parameter is present with any value, so it does not interrupt those
                // flows.
                if (
                        ((afterinstalling == null) || (!afterinstalling.equals("true"))) &&
                                (showLogin == null)
                ) {
                    AppLogger.logDebug("Assigned courses about to expire");

                    getHandler().cptManageErrors(HandlerItf.CPT_ERROR.err_about_to_expire);

                    return;
                }

            }

        }



        if (!SessionManager.isOffline()) {

            // The theme is read before and after the silent login so that a theme changed by that
            // login can be detected.
            String themeappFirst = this.session.getSettings().getThemeApp();

            try {

                this.session.login(null, null, this.session.getSettings().getSessionId(), null);

            } catch (DownloadException e) {

                RemoteLogger.logError(null, "DRMinit: " + RemoteLogger.describe(e), OperationKind.LOGGING_IN.name());

                // An HTTP 403 ends the application through an alert. An access error drops the
                // saved session and restarts init. Any other download error is only logged, and
                // init continues.
                if (e.code == HttpURLConnection.HTTP_FORBIDDEN) {

                    getHandler().redirectAlertMessage(Translations.translate("error_unknown"), "/drm:DRMexit");

                    return;

                } else if (e.code == DrmException.errorAccess) {

                    AppLogger.logDebug("ERROR ACCESO DRMinit message:" + e.getMessage());

                    this.session.getSettings().clearSession();
                    this.session.getSettings().save();

                    getHandler().redirectInitPage();

                    return;

                } else {

                    AppLogger.logException(e);
                }

            } catch (Exception e) {

                RemoteLogger.logError(null, "DRMinit: " + RemoteLogger.describe(e), OperationKind.LOGGING_IN.name());

                AppLogger.logException(e);
            }

            String themeappLast = this.session.getSettings().getThemeApp();

            // A theme change forces a full LMS download: scope is set to lms and last_update is
            // cleared before the sync starts, and the user is sent to the login URL rather than
            // the page.
            if (shouldReDownloadLMS(themeappFirst, themeappLast)) {

                AppLogger.logError("-- Download again LMS themeappOLD:" + themeappFirst + " themeappNEW:" + themeappLast);

                this.session.getSettings().put("scope", "lms");
                this.session.getSettings().put("last_update", null);

                ContentUpdater.getInstance().startSync(false);

                getHandler().sendRedirect(ResourceUrls.getLoginUrl());

                return;
            }

            // With no theme change the regular sync starts and control reaches the final page
            // redirect; offline starts skip both the login and the sync.
            ContentUpdater.getInstance().startSync(false);

        }

        getHandler().sendRedirect(this.session.getPageUrl());
	}

	public void DRMreset() throws DownloadException, IOException {

        AppLogger.logWarning("DRMreset");

        // The user is reset before downloads are re-enabled. logout=true then leads to the login
        // URL carrying that flag, and any other value leads to the init page.
        this.session.resetUser();
        
        Downloader.setEnabled(true);



        String logout = this.request.getParam("logout");
        if ((logout != null) && (logout.equals("true"))) {

            AppLogger.logWarning("reset logout true");

            String url = this.session.buildLoginUrl();
            url = ResourceUrls.setQueryParam(url, "logout", "true");

            getHandler().sendRedirect(url);
            
            return;
        }
        
        getHandler().redirectInitPage();


    }

    public void DRMlogin() throws IOException {

        AppLogger.logWarning("DRMlogin");

        loginHandler();
    }

    public void DRMstatus() throws IOException {

        String res = this.session.getStatusJson();


        sendCmd("application/json", res);
    }

    public void DRMexit() throws DrmException, IOException {

        String subname = this.request.getParam("subname");

        AppLogger.logWarning("subname param:" + subname);

        // A non-blank subname makes the exit a no-op. An identification, when present, must equal
        // the session key after trimming; leaving identification out does not block the exit.
        if ((subname != null) && (!("".equals(subname.trim())))) {

            AppLogger.logWarning("Exit ignored ");

        	return;
        }


        String identification = this.request.getParam("identification");

        AppLogger.logWarning("identification param:" + identification);

        if(identification != null) {

        	if (!SessionManager.getSessionKey().equals(identification.trim())) {

            	AppLogger.logWarning("Exit ignored");

                return;
            }
        }
        
        
        AppLogger.logWarning("Cerrando socket servidor...");

        try {
        	
            // Downloads are disabled and interrupted before local changes are uploaded; a failure
            // at any of these steps is logged and shutdown still proceeds.
            Downloader.setEnabled(false);
            
            ContentUpdater.getInstance().interruptDownload();
            
            ContentUpdater.getInstance().uploadLocalChanges();
            
        } catch (Exception e) {
            
            AppLogger.logException(e);
        }
        
        // Settings are saved before replying, and the closing page is sent before the server
        // stops, because System.exit ends the process right after.
        this.session.getSettings().save();
        
        String msg = Translations.translate("offlinepc_closed");


        sendCmd("<body>" + msg + "</body>");


        DRMServer.stopServer();


        System.exit(0);
    }

    public void DRMmessage() throws IOException {

        String msgid = this.request.getParam("message");

        // The message parameter is used as a translation key, and the translated text goes out
        // with the default HTML content type.
        String msg = Translations.translate(msgid);

        sendCmd(msg);
    }

    private boolean shouldReDownloadLMS(String themeappFirst, String themeappLast) {

        // A missing theme counts as responsive, so null against responsive is no change, while
        // responsive against any other theme name returns true.
        if (themeappFirst == null)
            themeappFirst = "responsive";

        if (themeappLast == null)
            themeappLast = "responsive";

        if (!themeappFirst.equals(themeappLast)) {

            return true;
        }

        return false;
    }

    private void setPreConfigurationValuesPrismas(String language) {
        
        if (language == null) {
            AppLogger.logDebug("Trying to set preconfig values with null param");
            return;
        }
        String host = null;
        
        // ES and EN select the same host. Any other code leaves the server host and hostSelected
        // unchanged but still sets the language.
        if ("ES".equals(language)) {

            host = "https://portal-a.example";
        } 
        if ("CA".equals(language)) {
            host = "https://portal-b.example";
        }
        if ("VA".equals(language)) {
            host = "https://portal-c.example";
        }
        if ("EU".equals(language)) {
            host = "https://portal-d.example";
        }
        if ("EN".equals(language)) {
            host = "https://portal-a.example";
        }

        if (host != null) {
            AppLogger.logWarning("SET host: " + host);
            DRMServer.setUrlServer(host);
            this.session.getSettings().setParam("hostSelected", host);
        }

        
        if (language != null) {
            AppLogger.logWarning("SET login language: " + language);
            Translations.getInstance().setSelectedLanguage(language);
            this.session.getSettings().put("lang", language); 
        }
        // A failed save is only logged, so the chosen host and language still apply to the running
        // process.
        try {
            this.session.getSettings().save();
        } catch (DrmException e) {
            AppLogger.logDebug("ERROR saving status in set preconfiguration " + e.getMessage());
        }

    }


}
