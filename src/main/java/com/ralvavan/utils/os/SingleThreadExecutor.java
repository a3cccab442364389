package com.ralvavan.utils.os;

import java.util.LinkedList;

/**
 * Runs its work one at a time, in order, on a thread of its own started when work arrives.
 */
public class SingleThreadExecutor implements IExecutor {

    private final LinkedList<Runnable> _queue = new LinkedList<Runnable>();
    private Thread _thread;

    @Override
    public synchronized void execute(Runnable command) {
        _queue.add(command);
        if (_thread == null) {
            _thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runQueue();
                }
            }, "SingleThreadExecutor");
            _thread.start();
        }
    }

    @Override
    public synchronized void clear() {
        _queue.clear();
    }

    private void runQueue() {
        while (true) {
            Runnable next;
            synchronized (this) {
                next = _queue.poll();
                if (next == null) {
                    _thread = null;
                    return;
                }
            }
            try {
                next.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
