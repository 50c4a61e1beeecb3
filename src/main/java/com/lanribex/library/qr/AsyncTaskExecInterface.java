package com.lanribex.library.qr;

import android.os.AsyncTask;

/**
 * This interface is helpful to execute AsyncTasks from the QRCodeScanner library
 *
 */
public interface AsyncTaskExecInterface {
	/**
	 * The type parameter ties params to the task's first type argument, so mismatched arguments
	 * fail to compile.
	 */
	public <T> void execute(AsyncTask<T, ?, ?> task, T... params);
}
