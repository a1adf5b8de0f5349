/*
 * Tracks one task's progress, message and outcome, and in selective download mode forwards each
 * change to SelectiveDownloadManager for the element set by setElementId. step is 0 idle, 1
 * working after a valid setProgress, 2 done after markDone, 3 failed or 4 blocked, and isFailed
 * covers the last two. reset readies a tracker for reuse and sets the status to WORKING. When the
 * scope is "all", flushIfComplete starts the next element once this one is UPDATED or ERROR.
 */
package com.pelvilio.drm.progress;

import com.pelvilio.drm.common.ElementState;
import com.pelvilio.drm.common.ErrorType;
import com.pelvilio.drm.common.ProgressStage;
import com.pelvilio.drm.common.SelectiveDownloadManager;
import com.pelvilio.drm.common.SessionManager;
import com.pelvilio.drm.util.LanguageManager;
import com.pelvilio.drm.util.Logger;

public final class ProgressTracker implements ProgressReporter{

        private String message="";
        private double progress = 0;
        private int step; //1 working, 2 done, 3 failed, 4 blocked

        private ElementState status;
        private String elementId = null;

        private ErrorType error=ErrorType.UNKNOWN;
        private ProgressStage stage=ProgressStage.CONNECTING;//Temporal status
        private String lastUpdate = null;
        private String scope = null;
	
        private SelectiveDownloadManager notifier;

        public ProgressTracker() {
            // status stays null until reset or setStatus runs, so isReady is false before then
            // unless step becomes 1.
            step = 0;

            notifier = SelectiveDownloadManager.getInstance();
        }

        public final void reset(){
            this.message="";
            this.progress = 0;
            this.step = 0;
            this.stage= ProgressStage.CONNECTING;
            this.error=ErrorType.UNKNOWN;
            this.status = ElementState.WORKING;
            this.elementId = null;
            this.lastUpdate = null;
            this.scope = null;
        }
	
	@Override
	public final void setMessage(String m){
            this.message = m;
	}

	@Override
	public final void setProgress(double p) {
            // 101 becomes 99 and leaves step unchanged, 50 is stored and sets step 1, and 150 or
            // -1 fails the tracker with an UNKNOWN error; every branch then notifies.
            if(p>=100 && p<=102)//[100,102]
                this.progress = 99;
            else if(p>100 || p<0)
               failUnknown();
            else{
                this.progress = p;
                this.step = 1;
            }
            notifyChanged();

	}

	/**
	 * Set error status with the generic unknown error message. Medium level error.
	 */
	public final void failUnknown(){
		fail(LanguageManager.getString("error_unknown"));
                // setError also sets the status to ERROR and notifies.
                this.setError(ErrorType.UNKNOWN);
	}

	/**
	 * Set block status. Severe error.
	 * @param s Error message.
	 */
	public final void block(String s){
            // Don't change if already blocked
            if(this.step != 4){
                // A failed tracker can still become blocked, since only step 4 is checked.
                this.step = 4;
                this.message = s;
            }
            // Log error
            Logger.logError("Error blocked:"+s);
	}

	/**
	 * Set fail status. Medium level error.
	 * @param s Error message.
	 */
	public final void fail(String s){
            // Don't change if already failed
            if(this.step != 3){
                // Only the first failure message is kept, yet a blocked tracker switches to failed
                // because only step 3 is checked.
                this.step = 3;
                this.message = s;
            }
            // Log error
            Logger.logError("Error progress:"+s);
           
	}

	/**Change message status to done*/
	public final void markDone(){
            // Valid only from step 1. markDone before any valid setProgress, or after a failure,
            // logs and marks the tracker failed instead.
            if(this.step==1)
                this.step= 2;
            else{
                Logger.logException(new Exception("Invalid status for done ("+this.step+")"));
                failUnknown();
            }
	}

	public final String getMessage(){
        return message;
	}

	@Override
	public final double getProgress() {
        return progress;
	}

	public final int getStep() {
        return step;
	}
	
	/**Return true if it is failed or blocked*/
	public final boolean isFailed() {
            return (this.step == 3||this.step==4?true:false);
	}
	
////New functions for Selective Download

	public final void setStage(ProgressStage s){
            this.stage = s;
            notifyChanged();
	}
	
	public final void setError(ErrorType e){	
            this.error = e;
            this.status = ElementState.ERROR; //set parent error
            notifyChanged();
	}

	public final String getElementId() {
        return elementId;
	}

	public final void setElementId(String id){
        this.elementId = id;
	}

	public final void setStatus(ElementState s) {
        this.status = s;
        notifyChanged();
	}

	public final void setLastUpdate(String s){
            this.lastUpdate = s;
            notifyChanged();
	}

	public final void setScope(String s){
            this.scope = s;
	}
	
	public final boolean isReady(){
            // True after reset, because the status is WORKING, even before any progress arrives.
            return (this.step == 1 || status == ElementState.WORKING)?true:false;
	}

        /*End sdp functions*/

        private void notifyChanged(){
            // Nothing is sent outside selective download mode or before setElementId, which itself
            // does not notify.
            if(SessionManager.getInstance().isSelectiveDownload() == false)
                return;
            if(elementId!=null && notifier!=null)
                notifier.updateElement(this.elementId, this.status, this.stage, this.lastUpdate, this.progress, this.error);
        }

public final void flushIfComplete(){
       // Any other scope, or a status still WORKING, leaves the queue untouched.
       if("all".equals(scope) && (status == ElementState.UPDATED || status == ElementState.ERROR)){
            notifier.launchNextElement();
        }
}
}
