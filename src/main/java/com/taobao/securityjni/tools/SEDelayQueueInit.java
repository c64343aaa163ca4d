/*
 * Runs delayed tasks: add puts SEDelay items in a shared static DelayQueue, and init starts a
 * background thread that forever takes each item once its delay expires and calls its run.
 */
package com.taobao.securityjni.tools;

import java.util.concurrent.DelayQueue;

public class SEDelayQueueInit {
	private static DelayQueue<SEDelay> queue = new DelayQueue<SEDelay>();
	
	public static void add(SEDelay e) {
		if (e == null) {
			return;
		}
		
		queue.add(e);
	}
	
	public static void init() {
		// Each call starts another consumer on the same queue.
		Thread t = new Thread(new DelayInitThread());
		t.start();
	}
	
	private static class DelayInitThread implements Runnable {

		@Override
		public void run() {
			while (true) {
				SEDelay e = null;
				try {
					e = queue.take();
				} catch (InterruptedException ep) {
					ep.printStackTrace();
				}
				if (e != null) {
					e.run();
				}
			}
		}
	}
	
	private static boolean stopQueue() {
		int len = queue.size();
		if (len <= 0) {
			return true;
		}
		
		if (queue.peek() == null) {
			return true;
		}

		return false;
	}

}
