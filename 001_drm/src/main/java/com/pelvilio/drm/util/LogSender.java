/*
 * Runnable that runs on its own thread for one RemoteLogger entry. It reads that entry's fields,
 * fills them into the log URL's placeholders and requests the URL with Downloader.touch. A failed
 * request is only logged locally and is never retried.
 */
package com.pelvilio.drm.util;

import com.pelvilio.drm.http.Downloader;

import org.json.JSONObject;

final class LogSender implements Runnable {

    private RemoteLogger owner;

    LogSender(RemoteLogger owner) {
        this.owner = owner;
    }

    @Override   // Runnable
    public final void run() {

        // The owner's fields are read here, on the worker thread. Values set before the thread was
        // started are visible to it.
        final String eventTypeName = owner.eventType.name();
        final String message = owner.message;
        final String error = owner.error;
        final String status = owner.status;
        final JSONObject jsonData = owner.jsonData;
        final String email = owner.email;

        String logUrl = ResourceUrls.toServerUrl("/LMS/log.php?op={op}&MSG={msg}&error={error}&status={status}&json_data={json_data}&email={email}");

        logUrl = ResourceUrls.replacePlaceholder(logUrl, "op", eventTypeName, true);
        logUrl = ResourceUrls.replacePlaceholder(logUrl, "msg", message, true);
        logUrl = ResourceUrls.replacePlaceholder(logUrl, "error", error, true);
        logUrl = ResourceUrls.replacePlaceholder(logUrl, "status", status, true);
        // jsonData is never null, because RemoteLogger initializes it when the object is created.
        logUrl = ResourceUrls.replacePlaceholder(logUrl, "json_data", jsonData.toString(), true);
        logUrl = ResourceUrls.replacePlaceholder(logUrl, "email", email, true);

        try {
            Downloader.touch(logUrl, 5);
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }
}
