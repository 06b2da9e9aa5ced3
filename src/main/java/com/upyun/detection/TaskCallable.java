/*
 * Generic callback; FindPublicIP passes it the looked-up IP or null.
 */
package com.upyun.detection;

public interface TaskCallable {

	public void result(Object result);

}
