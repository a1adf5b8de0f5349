/*
 * Serves one accepted loopback connection on its own thread by passing the socket to a new
 * HandlerItf for processing.
 */
package com.pelvilio.drm;

import com.pelvilio.drm.handler.HandlerItf;

import java.net.Socket;

final class ConnectionThread extends Thread {

        private Socket socket;
        ConnectionThread(DRMServer server, Socket socket) {
            super();
            this.socket = socket;
        }

        @Override
        public final void run() {
            HandlerItf handlerItf = new HandlerItf();
            handlerItf.processSocket(this.socket);
        }
    }
