package com.pelvilio.drm.http;

import com.pelvilio.drm.util.Logger;

final class DownloadTask implements Runnable {
	private Downloader downloader;
	private int mode;
	
	DownloadTask(Downloader d, int mo) {		
		this.downloader = d;
		this.mode = mo;
	}

	@Override
	public final void run() {
    	try {
			downloader.runDownload(mode);
		} catch (Exception e) {
			// Registrar el error
			Logger.logError("Exception getsync:" + e.getMessage());
			downloader.recordError(e);
    	}
	}
}
