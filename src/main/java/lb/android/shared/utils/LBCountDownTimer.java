/*
 * Counts a time budget down on a Handler: each tick subtracts the interval, reposts itself and
 * calls onTick, and a tick at or below zero calls onFinish instead.
 */
package lb.android.shared.utils;

import android.os.Handler;

public class LBCountDownTimer {
	
	private long millisInFuture;
	private long countDownInterval;
	private boolean status;
	private Handler handler;
	private Runnable counter;

	/**
	 * Time only counts down after start(); stop() takes the pending tick off the handler.
	 */
	public LBCountDownTimer(long pMillisInFuture, long pCountDownInterval) {
		 
		this.millisInFuture = pMillisInFuture;
		this.countDownInterval = pCountDownInterval;
		this.status = false;
		initialize();
	}

	public void stop(){
		this.status = false;
		handler.removeCallbacks(counter);
	}
	public long getCurrentTime(){
		return this.millisInFuture;
	}
	public void start(){
		this.status = true;
		handler.removeCallbacks(counter);
		handler.postDelayed(counter, countDownInterval);
	}
	
	public void initialize (){		
		// The no-argument Handler binds to the calling thread's Looper, so the timer must be built
		// on a thread that has one.
		handler = new Handler();
		counter = new Runnable(){
			public void run(){
				if(status){
					if(millisInFuture <= 0){
						onFinish();
						
					}else{
						// Example: 1000 ms with a 300 ms interval ticks with 700, 400, 100 and
						// -200, then the next run calls onFinish.
						millisInFuture -= countDownInterval;
						handler.postDelayed(this, countDownInterval);		
						onTick(millisInFuture);
					}
				}
			}
		};
		 
		handler.postDelayed(counter, countDownInterval);
		
	}
	
	public void onTick(long millisUntilFinished) {
	}
	public void onFinish() {
	}	
}
