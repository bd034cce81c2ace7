/*
 * Gives a runnable pause and abort flags; paused changes only under pauseLock, and resume wakes
 * every thread waiting on that lock.
 */
package lb.android.shared.utils;

public abstract class DownloadRunnable implements Runnable {
	protected Object pauseLock = new Object();
	protected boolean paused = false;
	protected volatile boolean aborted = false;
	
	public void pause(){
		synchronized(pauseLock){
			paused = true;
		}
	}
	public void resume(){
		synchronized(pauseLock){
			paused = false;
			pauseLock.notifyAll();
		}
	}
	public void abort(){
		aborted = true;
		// Wakes any paused waiter.
		resume();
	}
	public boolean isRunning(){
		return !aborted;
	}
}
