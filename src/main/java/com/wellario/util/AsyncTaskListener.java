package com.wellario.util;

/**
 * Callback for a finished background task. The listener has to cast the result.
 */
public interface AsyncTaskListener {
	void asyncTaskFinished(Object result);
}
