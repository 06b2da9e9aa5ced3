/*
 * Runs one command line on the calling thread and captures its standard output. call starts the
 * process, waits for it to exit, then reads the output lines and ends each with a newline. It
 * keeps the text and a success flag for getExecResult and isSuccceed. Between these steps it
 * checks the thread's interrupt flag and stops early if that is set. On every exit it destroys the
 * process and passes the text to any CommandCallable; the text stays null unless the whole read
 * finished.
 */
package com.upyun.detection;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

/**
 * 
 * 执行命令行的类
 * 
 */
public class ExecCommand implements Callable {

	private static String TAG = "ExecCommand";
	private String command = "";
	private boolean isSucceed = false;

	public static final String PING = "ping";
	private String commandResult = null;
	String IP = "";
	private CommandCallable call;

	public ExecCommand(CommandCallable myCallable, String... params) {
		this.call = myCallable;
		// The parts are joined with no separator, so ("ping -c 4 ", host) gives "ping -c 4 host";
		// callers must put the spaces in the parts themselves.
		for (String sp : params) {
			this.command += sp;
		}
	}

	public ExecCommand(String... params) {
		for (String sp : params) {
			this.command += sp;
		}
	}

	/**
	 * 返回执行结果
	 */
	public String getExecResult() {
		return commandResult;
	}

	public boolean isSuccceed() {
		return isSucceed;
	}

	@Override
	public Object call() {
		Process proc = null;

		try {
			if (Thread.currentThread().isInterrupted()) {
				Log.i(TAG, "--stop run--");
				return commandResult;
			}

			Runtime runtime = Runtime.getRuntime();
			Log.d(TAG, command);

			proc = runtime.exec(command);
			proc.waitFor();
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			// 检测线程是否被中断
			if (Thread.currentThread().isInterrupted()) {
				Log.i(TAG, "--stop run--");
				return commandResult;
			}

			String line = "";
			StringBuffer strBuffer = new StringBuffer();
			while ((line = stdInput.readLine()) != null) {
				strBuffer.append(line).append("\n");
			}

			if (Thread.currentThread().isInterrupted()) {
				Log.d(TAG, "--stop run--");
				return false;
			}

			commandResult = strBuffer.toString();
			isSucceed = true;
			return commandResult;
		} catch (IOException exception) {
			Log.e(TAG, "Run " + command + " error " + exception.getMessage() + "--");
			return commandResult;
		} catch (InterruptedException exception) {
			Log.e(TAG, "Run " + command + " error " + exception.getMessage() + "++");
			return commandResult;
		} finally {
			if (proc != null)
				proc.destroy();

			if (call != null)
				call.result(commandResult);
		}
	}

}
