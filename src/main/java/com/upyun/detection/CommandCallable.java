/*
 * Receives ExecCommand's output when its call ends, or null when the run failed.
 */
package com.upyun.detection;

public interface CommandCallable {

	public void result(String result);
}
