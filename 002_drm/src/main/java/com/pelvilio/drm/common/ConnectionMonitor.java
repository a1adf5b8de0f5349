/*
 * Runs a background loop that every 10 seconds probes connectivity through the session and stores
 * the result in the static SessionManager.online flag. While online with an active session for
 * which isLms() is true, it triggers BUpdater sync(false) once the interval has elapsed. A drop to
 * offline interrupts the download, and an interrupt during the sleep ends the loop.
 */
package com.pelvilio.drm.common;

import com.pelvilio.drm.DRMServer;
import com.pelvilio.drm.util.AppStatus;
import com.pelvilio.drm.util.Logger;

final class ConnectionMonitor extends Thread{
	private SessionManager session;
	ConnectionMonitor(SessionManager session){
		this.session = session;
	}
	@Override
	public final void run(){
		boolean runSession = true;
		long loopDelay = 10*1000;//10sg
		while(runSession && DRMServer.isRunning()){
			try{
				boolean wasOnline = SessionManager.online;
				SessionManager.online = session.checkOnline();
				if(SessionManager.online && session.isLms() && session.isActive()) {
					AppStatus settings = session.settings;
					long ultima_sincro = settings.getLastUpdateUser();
					int timerLapse = settings.getTimerInterval();
					// The interval is in seconds with a floor of 300. For example, 120 becomes
					// 300, so sync runs only when the last user update is more than 300000 ms old.
					if(timerLapse<300){
						timerLapse = 300;
					}
					if(ultima_sincro+(timerLapse*1000)<System.currentTimeMillis()) {
						BUpdater.getInstance().sync(false);
					}
				}
				if(SessionManager.online != wasOnline){
					Logger.logDebug("Estado actual: "+(SessionManager.online?"online":"offline"));
					if(!SessionManager.online){
						BUpdater.getInstance().interruptDownload();
					}
				}
			}catch(Exception e){
				Logger.logException(e);
			}
			try{
				sleep(loopDelay);
			}catch(InterruptedException e){
				runSession = false;
			}
		}
	}
}
