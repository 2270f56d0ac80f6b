/*
 * Holds one process-wide cached thread pool behind a synchronized lazy getter. If the held pool
 * has been shut down, the next getter call builds a fresh instance. Callers should therefore fetch
 * the pool again after any shutdown rather than keep an old reference.
 */
package com.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共享线程池：按需新建线程，有的任务永不返回（接收循环），所以不设上限
 */
public class ThreadPoolExecutor {
	private static ThreadPoolExecutor instance;
	private ExecutorService pool = Executors.newCachedThreadPool();

	public static synchronized ThreadPoolExecutor getThreadPool() {
		if (instance == null || instance.pool.isShutdown()) {
			instance = new ThreadPoolExecutor();
		}
		return instance;
	}

	// 核心线程数只是提示，池本身不限线程数
	public static ThreadPoolExecutor getThreadPool(int n) {
		return getThreadPool();
	}

	public void execute(Runnable r) {
		pool.execute(r);
	}

	public void shutdown() {
		pool.shutdown();
	}
}
