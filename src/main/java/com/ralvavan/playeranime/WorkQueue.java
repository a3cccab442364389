/*
 * Runs submitted Task2 jobs one at a time, in submission order, on a single daemon thread at
 * minimum priority. getInstance lazily builds the shared queue and starts its thread; destroy
 * empties and stops it, and a later getInstance builds a fresh one. submit appends under the tasks
 * lock and wakes the worker through the worker's own monitor.
 */
package com.ralvavan.playeranime;

import android.util.Log;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class WorkQueue
{
	private static WorkQueue instance = null;

	private boolean running;

	public Dictionary<String, byte[]> byteCache;

	public Dictionary<String, char[]> charCache;

	final LinkedList<Task2> tasks;

	final WorkerThread worker;

	public WorkQueue()
	{
		running = true;
		byteCache = new Hashtable<String, byte[]>();
		charCache = new Hashtable<String, char[]>();

		tasks = new LinkedList<Task2>();
		worker = new WorkerThread();
		worker.setDaemon(true);
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.start();
	}

	public static WorkQueue getInstance()
	{
		if (instance == null)
		{
			instance = new WorkQueue();
		}
		return instance;
	}

	public static void destroy()
	{
		if (instance != null)
		{
			instance.clear();
			instance.shutdown();
		}
		instance = null;
	}

	public void submit(Task2 task)
	{
		boolean exist = false;

		synchronized (tasks)
		{
			// A task with the same key is queued only once.
			for (int i = 0; i < tasks.size(); i++)
			{
				// The loop never breaks, so exist ends true if any queued key is == to the new
				// one; that task is then dropped and no wake-up is sent.
				exist = ((tasks.get(i).key == task.key) ? true : exist);
			}
			if (!exist)
			{
				tasks.addLast(task);
			}
		}
		if (!exist)
		{
			// notify needs the worker's monitor, which run() holds only around its wait.
			synchronized (worker)
			{
				worker.notify();
			}
		}
	}

	public void clear()
	{
		synchronized (tasks)
		{
			while (!tasks.isEmpty())
			{
				tasks.removeLast();
			}
		}
	}

	private void shutdown()
	{
		running = false;
		tasks.clear();

		synchronized (worker)
		{
			worker.notify();
		}
	}

	private class WorkerThread extends Thread
	{

		public WorkerThread()
		{
		}

		@Override
		public void run()
		{
			Task2 t = null;
			while (running)
			{
				if (tasks.isEmpty())
				{
					synchronized (this)
					{
						try
						{
							// Rechecked while holding the monitor that submit's notify also needs,
							// so a task added after the outer check cannot leave the worker
							// waiting.
							if (tasks.isEmpty() && running)
							{
								wait();
							}
						}
						catch (InterruptedException e)
						{
						}
					}
				}
				else
				{
					synchronized (tasks)
					{
						try
						{
							t = tasks.removeFirst();
						}
						catch (NoSuchElementException ex)
						{
							Log.e("WorkQueue.PoolWorker", "removeFirst() => no such element Exception!");
							continue;
						}
					}
					try
					{
						// Runs outside the tasks lock so submit is not blocked meanwhile; an
						// exception is logged and the loop carries on.
						t.run();
					}
					catch (Exception e)
					{
						Log.e("AFAveWorkQueue", e.toString());
						e.printStackTrace();
					}
				}
			}
		}
	}
}
