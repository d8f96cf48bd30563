package com.elnenia.mcs;

class McsUncaughtExceptionHandler
	implements Thread.UncaughtExceptionHandler
{
	private static Runtime javaRuntime = Runtime.getRuntime();

	@Override
	public void uncaughtException(Thread th, Throwable t) {
		try {
			System.err.println("Uncaught throwable in " + th.getName());
			t.printStackTrace(System.err);
		}
		finally {
			// Immediately stop the whole process. End the process no matter
			// what else is going on right now.
			final int ec = 128;
			// halt skips shutdown hooks, so the process ends even if other threads are blocked or
			// hung.
			javaRuntime.halt(ec);
		}
	}
}
