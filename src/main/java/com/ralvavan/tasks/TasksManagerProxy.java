/*
 * Process-wide singleton that offers two ways to reach the service's tasks: getTasks reads the
 * service's static instance directly, while find binds, asks and unbinds.
 */
package com.ralvavan.tasks;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ralvavan.binder.WeakRefBinder;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reaches the tasks of the TasksManagerService from anywhere in the application.
 */
public class TasksManagerProxy {

    public interface SearchTaskRequestListener {

        /**
         * @param task the task found, or null
         */
        void onTaskRequestReturned(Task<?, ?, ?> task);
    }

    private static TasksManagerProxy _instance;

    private final Context _context;

    private TasksManagerProxy(Context context) {
        // The application context is kept, so the singleton never holds an activity.
        _context = context.getApplicationContext();
    }

    public static synchronized TasksManagerProxy getInstance(Context context) {
        if (_instance == null) {
            _instance = new TasksManagerProxy(context);
        }
        return _instance;
    }

    /**
     * @return the service's running and waiting tasks; none when it is not running
     */
    public Iterator<Task<?, ?, ?>> getTasks() {
        TasksManagerService service = TasksManagerService.getInstance();
        // Gives an empty iterator when TasksManagerService.getInstance() returns null.
        return service == null ? new ArrayList<Task<?, ?, ?>>().iterator() : service.iterator();
    }

    /**
     * Binds to the service, looks the task up and unbinds. The listener is told on the main thread
     * once the service is connected.
     */
    public void find(final Long taskId, final SearchTaskRequestListener listener) {
        // BIND_AUTO_CREATE creates the service if it is not running; each call makes a fresh
        // connection that answers once.
        _context.bindService(new Intent(_context, TasksManagerService.class), new ServiceConnection() {
            @SuppressWarnings("unchecked")
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // getOwner can return null, and then the listener is told null as if the task were
                // not found.
                TasksManagerService service = ((WeakRefBinder<TasksManagerService>) binder).getOwner();
                Task<?, ?, ?> task = service == null ? null : service.find(taskId);
                // Unbinding comes before the listener call, so the connection is already gone when
                // the listener runs.
                _context.unbindService(this);
                listener.onTaskRequestReturned(task);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
