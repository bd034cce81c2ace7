package lb.android.shared.utils;

import android.os.Handler;

public class LBCountDownTimer {
	
	private long millisInFuture;
	private long countDownInterval;
	private boolean status;

	/**
	 * Ticking is scheduled at once, but time only counts down after start().
	 */
	public LBCountDownTimer(long pMillisInFuture, long pCountDownInterval) {
		 
		this.millisInFuture = pMillisInFuture;
		this.countDownInterval = pCountDownInterval;
		this.status = false;
		initialize();
	}

	public void stop(){
		this.status = false;
	}
	public long getCurrentTime(){
		return this.millisInFuture;
	}
	public void start(){
		this.status = true;
	}
	
	public void initialize (){		
		final Handler handler = new Handler();
		Runnable counter = new Runnable(){
			public void run(){
				if(status){
					// onFinish is not rescheduled, so after it fires the timer stays finished.
					if(millisInFuture <= 0){
						onFinish();
						
					}else{
						// Decreases by whole intervals, e.g. 1000 ms at 300 ms ticks 700, 400,
						// 100, -200 and then finishes.
						millisInFuture -= countDownInterval;
						handler.postDelayed(this, countDownInterval);		
						onTick(millisInFuture);
					}
				}else{
					// While stopped it keeps polling every interval without changing the remaining
					// time.
					handler.postDelayed(this, countDownInterval);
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
