/*
 * Hosts a TasksManager inside an Android service, runs posted tasks while showing a foreground
 * notification, and stops itself once the manager reports that all tasks are complete. The
 * notification source is set through static setters. A raw Notification with its id takes
 * precedence over an ITasksManagerView, and onCreate builds a default view when neither was
 * supplied. onCreate and onDestroy publish the live instance and the running flag through static
 * fields and fire the optional start and stop listeners, so getInstance returns the service only
 * while it exists.
 */
package com.ralvavan.tasks;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ralvavan.binder.WeakRefBinder;
import com.ralvavan.events.GenericEvent2;
import com.ralvavan.events.SimpleEvent;
import com.ralvavan.utils.Debug;

import java.util.Iterator;

public class TasksManagerService extends Service {

    /**
     * Stays null when a raw notification was configured at creation, which is why stop(boolean)
     * and removeNotif check it.
     */
    private TasksManagerPresenter _presenter;
    private static int _notifId;
    private static Notification _notification;
    private static ITasksManagerView _view;
    private static TaskViewFactory _taskViewFactory;

    private static OnStartServiceListener _onStartListener;
    private static OnStopServiceListener _onStopListener;

    public interface OnStartServiceListener {

        void OnStart();
    }

    public interface OnStopServiceListener {

        void OnStop();
    }

    /**
     * Registered in the constructor; when all tasks finish, it removes the foreground notification
     * and stops the service.
     */
    SimpleEvent allTaskCompleteListener = new SimpleEvent() {

        @Override
        public void performed(Object sender) {

            stopForeground(true);

            stopSelf();

            if (Debug.LOGENABLED) {
                Log.i("information", "Stop foreground. All taskComplete");
            }
        }
    };

    private TasksManager _tasksManager = new TasksManager();

    public static void setOnStopServiceListener(OnStopServiceListener onStopServiceListener) {
        _onStopListener = onStopServiceListener;
    }

    public static void setOnStartServiceListener(OnStartServiceListener onStartServiceListener) {
        _onStartListener = onStartServiceListener;
    }

    private static TasksManagerService _instance = null;
    private static boolean _isRunning = false;

    public TasksManagerService() {

        // Field initialisers have already run here, so both the manager and this listener exist
        // when it is registered.
        _tasksManager.addWeakAllTasksCompletedListener(allTaskCompleteListener);
    }

    public static TasksManagerService getInstance() {
        return _instance;
    }

    public static boolean isRunning() {
        return _isRunning;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();
        _instance = this;

        // A presenter is built only for the view-based notification. The default view is kept in
        // the static field, so later service instances reuse it.
        if (_notification == null) {
            if (_view == null) {
                _view = new TasksManagerNotifView(this, android.R.drawable.stat_sys_download, "Processing Task",
                    "Download...", null);
            }

            _presenter = new TasksManagerPresenter(this, _tasksManager, _view);
            _presenter.setTaskViewFactory(_taskViewFactory);
        }

        _isRunning = true;

        if (Debug.LOGENABLED) {
            Log.i("information", "TasksManagerService onCreate");
        }

        if (_onStartListener != null) {
            _onStartListener.OnStart();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Debug.LOGENABLED) {
            Log.i("information", "TasksManagerService Received start id " + startId + ": " + intent);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending; the intent itself is only logged, and tasks arrive
        // through post.
        return START_NOT_STICKY;
    }

    @Override
    @SuppressLint("NewApi")
    public void onDestroy() {
        super.onDestroy();

        _isRunning = false;
        _instance = null;

        if (_onStopListener != null) {
            _onStopListener.OnStop();
        }

        if (Debug.LOGENABLED) {
            Log.i("information", "TasksManagerService OnDestroy.");
        }
    }

    @Override
    @SuppressLint("NewApi")
    public IBinder onBind(Intent intent) {
        return new WeakRefBinder<TasksManagerService>(this);
    }

    public <Result> void post(Task<?, ?, Result> task) {
        if (_view != null) {
            _view.setProgress(task, 0, 0, 0, null);
        }

        // The raw Notification wins when both are set; if neither is set, the service is not put
        // in the foreground but the task is still queued.
        if (_notification != null) {
            startForeground(_notifId, _notification);
        } else if (_view != null) {
            startForeground(_view.getId(), _view.getNotification());
        }

        _tasksManager.post(task);
    }

    public void addWeakChangeEventListener(GenericEvent2<ChangeType, Task<?, ?, ?>> changeEventListener) {
        _tasksManager.addWeakChangeEventListener(changeEventListener);
    }

    public void addWeakAllTasksCompletedListener(SimpleEvent allTasksCompletedListener) {
        _tasksManager.addWeakAllTasksCompletedListener(allTasksCompletedListener);
    }

    public void remove(Task<?, ?, ?> taskToRemove) {
        _tasksManager.remove(taskToRemove);
    }

    public Iterator<Task<?, ?, ?>> iterator() {
        return _tasksManager.iterator();
    }

    public Task<?, ?, ?> find(Long taskId) {
        return _tasksManager.find(taskId);
    }

    public static void setView(ITasksManagerView view) {
        // Clearing _notification makes post and onCreate fall back to this view.
        _view = view;
        _notification = null;
    }

    /**
     * Leaves _view untouched; because post checks _notification first, this notification is shown
     * whenever it is non-null.
     */
    public static void setView(int id, Notification notification) {
        _notification = notification;
        _notifId = id;
    }

    public static void setTaskViewFactory(TaskViewFactory taskViewInFactory) {
        _taskViewFactory = taskViewInFactory;
    }

    public abstract class NotificationFactory {
        public abstract ITaskView<Integer> getNotification(Task<?, ?, ?> task);
    }

    public void putFirst(Task<?, ?, ?> task) {
        _tasksManager.putFirst(task);
    }

    public void stop() {
        // Tasks are cancelled first, then the notification is removed and the service asks to
        // stop.
        _tasksManager.cancelAllTask();

        stopForeground(true);

        stopSelf();
    }

    public void stop(boolean withNotifStop) {
        // Only the view-based setup has a presenter to disable; otherwise this behaves like
        // stop().
        if (_presenter != null && withNotifStop) {
            _presenter.disableNotif();
        }

        _tasksManager.cancelAllTask();

        stopForeground(true);

        stopSelf();
    }

    public void removeNotif(String taskName) {
        if (_presenter != null) {
            _presenter.removeNotif(taskName);
        }
    }
}
