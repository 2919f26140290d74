/*
 * Constructing it captures the current default handler and takes its place. On an uncaught
 * exception it copies the added handlers under the lock and runs each in order, swallowing
 * anything they throw. Finally it passes the exception to the captured handler, if there was one.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Installs itself as the default uncaught-exception handler; each added handler runs, then the
 * handler it replaced.
 */
public class UncaughtHandlerChain implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler previous;
	private final ArrayList handlers = new ArrayList();

	public UncaughtHandlerChain() {
		this.previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public synchronized void addHandler(Thread.UncaughtExceptionHandler handler) {
		this.handlers.add(handler);
	}

	public void restoreDefaultHandler() {
		Thread.setDefaultUncaughtExceptionHandler(this.previous);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Object[] list;
		synchronized (this) {
			list = this.handlers.toArray();
		}
		for (Object handler : list) {
			try {
				((Thread.UncaughtExceptionHandler) handler).uncaughtException(thread, ex);
			} catch (Throwable ignored) {
			}
		}
		if (this.previous != null) {
			this.previous.uncaughtException(thread, ex);
		}
	}
}
