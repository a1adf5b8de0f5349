/*
 * Receives a task's progress percentage and message; implementations may wrap another reporter.
 */
package com.pelvilio.drm.progress;

public interface ProgressReporter{
	void setMessage(String m);
	void setProgress(double d);
	double getProgress();
}
