package com.cyvevex.dp4mobile.common.managers;

/**
 * Whether the application has finished its start: flows that another application started wait
 * for it (WaitForReadyTask) before their first screen.
 */
public final class ReadyState
{
	/**
	 * The application is starting.
	 */
	static final int STARTING = 0;

	/**
	 * The start has ended.
	 */
	static final int READY = 1;

	private static final ReadyState instance = new ReadyState();

	/**
	 * volatile: a value written by setState on one thread is seen by getState on any other,
	 * without locking.
	 */
	private volatile int state = STARTING;

	private ReadyState()
	{
	}

	public static ReadyState getInstance()
	{
		return instance;
	}

	/**
	 * STARTING (0) until the start ends, then READY (1).
	 */
	public int getState()
	{
		return state;
	}

	/**
	 * Package-private: only the managers package can move the state.
	 */
	void setState(final int state)
	{
		this.state = state;
	}
}
