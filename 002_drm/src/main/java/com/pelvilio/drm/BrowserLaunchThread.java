/*
 * Opens the local server's start page in the browser on its own thread, taking the port from the
 * thread name; any failure is only logged.
 */
package com.pelvilio.drm;

import com.pelvilio.drm.util.FileUtils;
import com.pelvilio.drm.util.Logger;

import java.net.URL;

final class BrowserLaunchThread extends Thread {

        private DRMServer server;
    
        BrowserLaunchThread(DRMServer server, String threadId) {
            super(threadId);
            this.server=server;
        }

        @Override
        public final void run() {
            try {
                // The server names this thread "t" plus the port, so "t8080" gives "8080"; the
                // name must keep that one-character prefix.
                String puerto = getName().substring(1); //para obtener el puerto hay que quitarle el caracter t
                Logger.logInfo("Arrancando navegador: http://127.0.0.1:" + puerto+server.pathToOpen);
                FileUtils.openBrowser(new URL("http://127.0.0.1:" + puerto+server.pathToOpen));
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }
