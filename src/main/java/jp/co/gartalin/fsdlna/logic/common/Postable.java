/*
 * Runs a message loop on whichever thread calls run and accepts Runnables from any thread. Posts
 * and quit requests made before the loop's Handler exists are queued and replayed once it is
 * created.
 */
package jp.co.gartalin.fsdlna.logic.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class Postable implements Runnable {
	private Handler mHandler;
	private List<Runnable> initialRunnableList = new ArrayList<Runnable>();

	@Override
	public void run() {
		Looper.prepare();
		synchronized (this) {
			// The no-argument Handler binds to the calling thread's Looper, so Looper.prepare must
			// come first. Creating it and flushing the queue under the lock keeps a concurrent
			// post from slipping between the two.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Postable.this.handleMessage(msg);
				}
			};

			for (Runnable r : initialRunnableList) {
				mHandler.post(r);
			}
		}

		Looper.loop();
	}

	public final synchronized void post(Runnable runnable) {
		if (runnable == null) {
			throw new IllegalArgumentException();
		}

		if (mHandler == null) {
			// Handler がまだ作られていないので、作られた後に post する
			initialRunnableList.add(runnable);
		} else {
			mHandler.post(runnable);
		}
	}

	public void handleMessage(Message msg) {
		// override me..
	}

	public final synchronized void quit() {
		if (mHandler != null) {
			mHandler.getLooper().quit();
		} else {
			// Handler がまだ作られていないので、ループの開始直後に終了する
			initialRunnableList.add(new Runnable() {
				public void run() {
					Looper.myLooper().quit();
				}
			});
		}
	}
}
