package libs.epixx.util;

import java.util.LinkedList;

/**
 * Runs the handlers of queued events one at a time, in the order they were posted, on a single
 * thread of its own. The thread starts with the dispatcher and runs until interrupt() is called.
 */
public class EventDispatcher implements Runnable
{
	private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
	private final Thread thread;
	/**
	 * Kept besides the thread's interrupt status, which a modal dialog on this thread may clear.
	 */
	private volatile boolean interrupted;

	/**
	 * Constructs the dispatcher and starts its thread.
	 */
	public EventDispatcher()
	{
		thread = new Thread(this, "EventDispatcher");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Queues a handler call. It runs later on the dispatcher's thread, never inline.
	 */
	public void post(Runnable handler)
	{
		synchronized (queue)
		{
			if (!interrupted)
			{
				queue.addLast(handler);
				queue.notify();
			}
		}
	}

	/**
	 * Stops the delivery of events, including those already queued. The thread ends once the
	 * handler it may be running returns.
	 */
	public void interrupt()
	{
		synchronized (queue)
		{
			interrupted = true;
			queue.clear();
			queue.notify();
		}
		if (Thread.currentThread() != thread)
			thread.interrupt();
	}

	/**
	 * The dispatcher's loop.
	 */
	public void run()
	{
		while (!interrupted)
		{
			Runnable handler;
			synchronized (queue)
			{
				while (queue.isEmpty() && !interrupted)
				{
					try { queue.wait(); }
					catch (InterruptedException e) { }
				}
				if (interrupted)
					return;
				handler = queue.removeFirst();
			}
			try
			{
				handler.run();
			}
			catch (Exception e)
			{
				Debugger.printStackTrace(e, 1);
			}
		}
	}
}
