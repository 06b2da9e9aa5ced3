package com.upyun.networktesttool;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RetryTask {
    private static final String TAG = "RetryTask";
    private ExecutorService single;
    private boolean isRunning = false;
    private int retry;
    private Future<Object> future;
    private volatile boolean isCancel;
    private long mTimeOut;

    public RetryTask(int retry) {
        this.retry = retry;
        single = Executors.newSingleThreadExecutor();
    }

    public RetryTask(int retry, long timeout) {
        this.retry = retry;
        this.mTimeOut = timeout;
        single = Executors.newSingleThreadExecutor();
    }

    /**
     * Blocks the caller until an attempt returns true or the retries run out; each retry is a
     * recursive call. The callable must return a Boolean. With retry = 2 there are up to 3
     * attempts.
     */
    public void execute(Callable callable){
        isRunning = true;
        boolean flag = false;
        future = single.submit(callable);
        try {
            // A timeout of 0 or less waits without limit. A timed-out attempt is cancelled, so the
            // next attempt does not queue behind it on the single thread.
            if(mTimeOut > 0){
                flag = (boolean) future.get(mTimeOut, TimeUnit.MILLISECONDS);
            }else{
                flag = (boolean) future.get();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            future.cancel(true);
            e.printStackTrace();
        } finally {
            retry--;
        }
        if(flag || isCancel){
            Log.i(TAG,"任务执行成功");
        }else{
            if(retry >= 0){
                Log.i(TAG,"任务再次执行");
                execute(callable);
            }else{
                Log.i(TAG,"任务执行完毕");
            }
        }

    }

    /**
     * Interrupts a running attempt, which then ends execute without a retry; any later submission
     * is rejected.
     */
    public void stop(){
        isCancel = true;
        single.shutdownNow();
    }
}
