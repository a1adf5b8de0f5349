/*
 * Runs a Downloader's transfer on its own thread, logging any exception and recording it for the
 * caller.
 */
package com.pelvilio.drm.http;

import com.pelvilio.drm.util.Logger;

final class DownloadTask implements Runnable {
	private Downloader downloader;
	private int mode;
	
	DownloadTask(Downloader downloader, int mode) {		
		this.downloader = downloader;
		this.mode = mode;
	}

	@Override
	public final void run() {
    	try {
			downloader.runDownload(mode);
		} catch (Exception e) {
			// Registrar el error
			Logger.logError("Exception getsync:" + e.getMessage());
			// recordError keeps only the first error, which runSync rethrows after joining this
			// thread.
			downloader.recordError(e);
    	}
	}
}
