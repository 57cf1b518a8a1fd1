/*
 * Holds one process-wide Context and a Handler, both set by init, plus a fixed pool of four worker
 * threads that all callers of getThreadPool share.
 */
package com.lordavia.minionscore.utils;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppRuntime {

	private static AppRuntime instance;
	private Context context;

	private static ExecutorService threadPool = Executors.newFixedThreadPool(4);//线程池
	private static Handler mainHandler;

	public static ExecutorService getThreadPool() {
		return threadPool;
	}

	private AppRuntime() {

	}

	public static synchronized AppRuntime getInstance() {
		if (instance == null)
			instance = new AppRuntime();
		return instance;
	}

	public synchronized void init(Context context){
		this.context = context;
		mainHandler = new Handler();
	}
	public Context getContext() {
		return context;
	}

	/**
	 * init must run first, because mainHandler stays null until then; the no-argument Handler
	 * posts to the looper of whichever thread called init.
	 */
	public static void postToMainThread(Runnable runnable) {
		mainHandler.post(runnable);
	}
}
