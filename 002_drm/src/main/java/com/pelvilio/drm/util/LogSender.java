/*
 * Sends one log entry by filling the placeholders of a server log URL with the fields of a
 * SyncUrlHelper request and touching that URL. Failures are only logged, so a thread running it
 * does not stop with an exception.
 */
package com.pelvilio.drm.util;

import com.pelvilio.drm.http.Downloader;

import org.json.JSONObject;

/*
 * Clase que encapsula una petición de envió de Log por HTTP.
 */
final class LogSender implements Runnable {
	
	private SyncUrlHelper request;
	
	/*
	 * Crea una petición de envió de Log por HTTP.
	 */
	LogSender(SyncUrlHelper request) {
		this.request = request;
	}
	
	/*
	 * Ejecuta la petición.
	 */
	public final void run() {
		String op = request.logType.name();
		String msg = request.message;
		String error = request.detail;
		// Always null, yet still passed to fillPlaceholder like the other fields.
		String status = null;
		JSONObject json_data = request.data;
		String email = request.email;
		
		String logUrl = SyncUrlHelper.toServerUrl("/LMS/log.php?op={op}&MSG={msg}&error={error}&status={status}&json_data={json_data}&email={email}");
		logUrl = SyncUrlHelper.fillPlaceholder(logUrl, "op", op, true);
		logUrl = SyncUrlHelper.fillPlaceholder(logUrl, "msg", msg, true);
		logUrl = SyncUrlHelper.fillPlaceholder(logUrl, "error", error, true);
		logUrl = SyncUrlHelper.fillPlaceholder(logUrl, "status", status, true);
		// request.data must not be null, since toString is called on it.
		logUrl = SyncUrlHelper.fillPlaceholder(logUrl, "json_data", json_data.toString(), true);
		logUrl = SyncUrlHelper.fillPlaceholder(logUrl, "email", email, true);
		try {
			Downloader.touch(logUrl, 5);
		} catch(Exception e) {
			Logger.logException(e);
		}
	}
}
