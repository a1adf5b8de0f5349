/*
 * Maps a child task's 0–100 progress onto a slice of a parent reporter starting at the parent's
 * progress when wrapped.
 */
package com.pelvilio.drm.progress;

public final class ScaledProgress implements ProgressReporter{
	private ProgressReporter target;
	private double scale;
	private double base;
	private double progress = 0;
	
	public ScaledProgress(ProgressReporter parent, double s){
		this.target = parent;
		this.scale = s;
		this.base = target.getProgress();
	}
	
	@Override
	public final void setMessage(String m){
		this.target.setMessage(m);
	}

	@Override
	public final double getProgress() {
            return progress;
	}

	@Override
	public final void setProgress(double p) {
            this.progress = p;
            if(p < 0 || scale <= 0 || this.target == null)
                setMessage("Ha ocurrido un error, int\u00c3\u00a9ntelo de nuevo m\u00c3\u00a1s tarde.");
            else{
                // Parent at 40 with scale 20: child 50 gives 40+20*50/100 = 50. Negative progress
                // or a non-positive scale sends only a fixed error message.
                target.setProgress(this.base+(scale*p)/100);
            }
    }
}
