/*
 * Serves as the shared base for request handlers. process() uses reflection to call the public
 * no-argument method named by the request's operation, and the send and redirect helpers pass
 * output to the owning HandlerItf, which is held only weakly. loginHandler runs the whole login
 * exchange: it reads form or token parameters, calls SessionManager.login, and answers with a
 * redirect or with plain text that starts with OK or ERR.
 */
package com.pelvilio.drm.handler;

import com.pelvilio.drm.common.SessionManager;
import com.pelvilio.drm.common.ContentUpdater;
import com.pelvilio.drm.common.DownloadException;
import com.pelvilio.drm.common.DrmException;
import com.pelvilio.drm.util.AppLogger;
import com.pelvilio.drm.util.AppStatus;
import com.pelvilio.drm.util.FileUtils;
import com.pelvilio.drm.util.OperationKind;
import com.pelvilio.drm.util.RemoteLogger;
import com.pelvilio.drm.util.ResourceUrls;
import com.pelvilio.drm.util.Translations;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;


abstract class BaseHandler {

    /**
     * Holds the owner only weakly, so getHandler yields null once the owner has been collected;
     * the owner must stay strongly reachable elsewhere for as long as this handler sends anything.
     */
    private WeakReference handler = null;
    protected DRMRequest request;
    protected SessionManager session;

    // Invokes the public method whose name is the request operation
    public void process() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method met;

        String op = this.request.getOperation();

        // getMethod finds only public methods that take no arguments, inherited ones included. An
        // unknown name throws NoSuchMethodException, and an exception thrown inside the invoked
        // method comes back wrapped in InvocationTargetException.
        met = this.getClass().getMethod(op);
        met.invoke(this);
    }

    public BaseHandler(HandlerItf handler) {
        this.handler = new WeakReference(handler);
        // The request is copied from the owner once here, whereas getRequest reads the owner's
        // field again on each call.
        this.request = getHandler().req;
        this.session = SessionManager.getInstance();
    }


    protected HandlerItf getHandler() {
        return (HandlerItf) this.handler.get();
    }

    public DRMRequest getRequest() {
        return getHandler().req;
    }


    public void sendCmd(String res) throws IOException {

        sendCmd("text/html; charset=utf-8", res);
    }

    public void sendCmd(String contenttype, String res) throws IOException {

        getHandler().sendCmd(contenttype, res);
    }

    public void sendError(String error_code, String error_msg) throws IOException {

        getHandler().sendError(error_code, error_msg);
    }

    public void sendRedirect(String url) throws IOException {

        getHandler().sendRedirect(url);
    }

    public void sendInstallProgressPureOffline(boolean install,
                                               String url) throws IOException {

        getHandler().sendInstallProgressPureOffline(install,
                url);
    }

    public void loginHandler() throws IOException {

        // Unreadable stored settings end the flow with an alert whose follow-up address is the
        // exit operation, which shuts the application down.
        if (!this.session.getSettings().isValid()) {

            getHandler().redirectAlertMessage(
                    Translations.translate("error_reading_status"),
                    "/drm:DRMexit");
            return;
        }

        String login = this.request.getParam("login");
        String password = this.request.getParam("contrasena");
        String idSessionDirect = this.request.getParam("IDSESSIONDIRECT");

        String userToken = this.request.getParam("userToken");
        // A userToken takes the place of IDSESSIONDIRECT. Only a token together with a userId
        // marks the token flow, which changes how success and errors are answered further down.
        if (userToken != null) {
            idSessionDirect = userToken;
        }

        String userId = this.request.getParam("userId");
        boolean authWithToken = ((userToken != null) && (userId != null));

        if (idSessionDirect == null) {

            idSessionDirect = this.session.getSettings().getSessionId();
        }

        // When a session id is available, an empty password is passed as null so login can rely on
        // the session id alone; with no session id, an empty password is passed unchanged.
        if ((idSessionDirect != null) && (password != null) && (password.isEmpty())) {
            password = null;
        }

        String redirect_operation = this.request.getParam("return");

        try {


            // While offline, a session that is not LMS, or one that is not active, gets an ERR
            // reply and never reaches login.
            if (!this.session.isLms()) {

                if (SessionManager.isOffline()) {

                    sendCmd("ERR" + Translations.translate("err_int_req_d"));

                    return;
                }

            }


            if (!this.session.isActive()) {

                if (SessionManager.isOffline()) {

                    sendCmd("ERR" + Translations.translate("require_connection"));

                    return;
                }

            }


            this.session.login(login, password, idSessionDirect, userId);


            if (bookszipsInstall(authWithToken)) {

                return;
            }

            // A return parameter is URL-decoded and followed instead of the normal OK reply.
            if (redirect_operation != null) {
                getHandler().sendRedirect(FileUtils.decodeUrl(redirect_operation));

                return;
            }


            // bit 2 of the "valid_modes" status value
            AppStatus status = this.session.getSettings();
            Object validModes = status.get("valid_modes");
            // For example, a value of 3 gives 3 & 2 = 2 and selects the pure offline branch, while
            // 5 gives 0. A value that is not an Integer throws ClassCastException, which the
            // generic catch answers with the unknown error.
            boolean isPureOffline = (validModes != null) && ((((Integer) validModes).intValue() & 2) == 2);

            if (isPureOffline) {

                // In pure offline mode a content sync starts before replying. LMS sessions then
                // get their page URL, token logins are redirected to the login URL, and other
                // callers get a bare OK.
                ContentUpdater.getInstance().startSync(false);

                if (this.session.isLms()) {

                    sendCmd("OK" + this.session.getPageUrl());

                    return;
                }

                if (authWithToken) {

                    AppLogger.logWarning("REDIRECT LOGIN2");

                    getHandler().sendRedirect(ResourceUrls.getLoginUrl());

                    return;
                }

                sendCmd("OK");

                return;
            }


            sendCmd("OK" + SessionManager.getColaboradorUrl());

        } catch (DownloadException e) {

            AppLogger.logException(e);


            // Token logins are answered with a redirect to the local login page plus an error key,
            // never with ERR text; only a detail of login_error_too_many_devices gets its own key.
            if (authWithToken) {
                String errorTxtKey = "error_unknown";

                if ((e.detail != null) && (e.detail.equals("login_error_too_many_devices"))) {
                    errorTxtKey = "login_error_too_many_devices";
                }

                getHandler().redirectLoginPageWithErrorLocal(errorTxtKey);
                return;
            }


            String error = e.getMessage();
            if ((error == null) || (error.isEmpty())) {
                error = Translations.translate("error_unknown");
            }

            // Errors with the access code are left out of the remote log; every other download
            // failure is reported under the LOGGING_IN operation kind.
            if (e.code != DrmException.errorAccess) {
                RemoteLogger.logError(login, RemoteLogger.describe(e), OperationKind.LOGGING_IN.name());
            }

            sendCmd("ERR" + error);
        } catch (Exception e) {

            // Any other failure, including a runtime exception from login, is logged locally and
            // remotely and answered with the translated unknown-error text.
            AppLogger.logException(e);

            RemoteLogger.logError(login, RemoteLogger.describe(e), OperationKind.LOGGING_IN.name());

            sendCmd("ERR" + Translations.translate("error_unknown"));
        }
    }

    private boolean bookszipsInstall(boolean authWithToken) {
        return false;
    }

}
