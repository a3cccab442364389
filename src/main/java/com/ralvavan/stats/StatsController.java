package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.tasks.TasksManager;
import com.ralvavan.utils.crypto.MD5;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Event management controller. Will receive single events and transmit them to as many StatOperation as needed.
 * Store and restore events if no internet connexion is available
 *
 */
public class StatsController {
    
    /**
     * Singleton instance
     */
    private static StatsController instance = null;
    
    /**
     * Runs once when the class loads, so every StatsType below has a factory before any
     * StatOperationFactory.create call made by this class.
     */
    static
    {
        //We register all default statistic implementations
        StatOperationFactory.registerFactory(StatsType.RALVAVAN, new RalvavanStatOperationFactory());
        StatOperationFactory.registerFactory(StatsType.URL, new URLBasedStatOperationFactory());
        StatOperationFactory.registerFactory(StatsType.XITI, new XitiStatOperationFactory());
        StatOperationFactory.registerFactory(StatsType.GOOGLE, new GoogleAnalyticsStatOperationFactory());
        StatOperationFactory.registerFactory(StatsType.ATXITI, new ATXitiStatOperationFactory());
        StatOperationFactory.registerFactory(StatsType.FLURRY, new FlurryAnalyticsStatOperationFactory());
        StatOperationFactory.registerFactory(StatsType.MAT, new MatStatOperationFactory());
    }

    /**
     * Filename where events are commited to disk
     */
    private static final String FILE_NAME = "statistics.stat";

    /**
     * Log tag
     */
    private final String TAG = "DPStats";

    /**
     * User identifier for all sent events
     */
    private static String userIdentifier = null;

    /**
     * Application Name identifier for all sent events
     */
    private String applicationName;

    /**
     * Returns the single instance of the event controller.
     *
     * @param context of your application
     * @return single instance of the event controller
     */
    public static StatsController getInstance(Context context)
    {
        // Lazy creation with no locking. The first call also restores queued events from disk and
        // posts them.
        if (instance == null)
        {
            instance = new StatsController(context);
        }
        return (instance);
    }

    /**
     * Release singleton
     */
    public static void releaseInstance()
    {
        if (instance != null)
        {
            // The page being read is sent with its time before the operations are released.
            instance.sealCurrentPage();
            for (StatsType iter : instance.statSettings.keySet())
            {
                // Builds an operation with a null event only to call release() on it, once for
                // each registered type.
                StatOperationFactory.create(instance.context, iter, null, instance.statSettings.get(iter)).release();
            }
        }

        // The static instance is dropped, so the next getInstance call builds a new controller and
        // reloads the file. The released one keeps its context: the sends still running may queue
        // a failed stat to the file.
        instance = null;
    }

    /**
     * Get the user identifier. Events will send user identifier to all used stat operations.
     * @return user identifier
     */
    public static String getUserIdentifier() {
        return userIdentifier;
    }

    /**
     * Set the user identifier. Events will send user identifier to all used stat operations.
     * @param value user identifier
     */
    public static void setUserIdentifier(String value) {
        userIdentifier = value;
    }

    /**
     * Get the anonymised user identifier (md5) from the login
     * @param aLogin login on which hash will be evaluated
     * @param aShaHash hash appended to the salted login
     * @return the md5 hash, or an empty string if the login is empty
     */
    public static String getAnonymisedUserLogin(String aLogin, String aShaHash) {
        // Null or empty logins give "" instead of a hash, so "no user" stays recognisable.
        if (TextUtils.isEmpty(aLogin)) {
            return "";
        }
        // The same login and hash always give the same digest, so sent events can be grouped per
        // user without carrying the raw login.
        return MD5.getHashString("SALT_PREFIX_PLACEHOLDER" + aLogin + "SALT_SUFFIX_PLACEHOLDER" + aShaHash);
    }

    /**
     * The application context
     */
    private Context context;

    /**
     * Queue of pending events which have not been sent
     */
    private ConcurrentLinkedQueue<HashMap<String, Object>> pendingStats;

    /**
     * tasks manager
     * This is used to post the stat operations
     */
    private TasksManager tasksManager;

    /**
     * Page currently being timed. sealEvent measures durations from its date, and watchMedia,
     * selectLink and isAtSubPage read its page id when it is set.
     */
    private StatEvent currentPageEvent;

    private String issueId;

    /**
     * {@link java.util.List} all {@link com.ralvavan.stats.StatOperationListener} for current instance of {@link StatsController}. 
     */
    private CopyOnWriteArrayList<StatOperationListener> statOperationListeners;
    
    /**
     * Add a statistic operation listener
     */
    public void addStatOperationListener (StatOperationListener aListener)
    {
        // Duplicates are ignored, so a listener is notified at most once per event.
        if (!statOperationListeners.contains(aListener))
            statOperationListeners.add(aListener);
    }
    
    /**
     * Remove a statistic operation listener
     */
    public void removeStatOperationListener (StatOperationListener aListener)
    {
        if (statOperationListeners.contains(aListener))
            statOperationListeners.remove(aListener);
    }

    /*
     * Defines statistic settings for each {@link com.ralvavan.dp.reader.model.stats.StatsType} which will be used to transmit events generated for the registered issue
     */
    private HashMap<StatsType, StatSettings> statSettings = new HashMap<StatsType, StatSettings>();

    /**
     * Initialize the Event Controller and send the events restored from disk.
     */
    public StatsController(Context context)
    {
        //Save the application context
        this.context = context;

        // Must exist before restoreStats, because sendPendingEvents posts to it.
        this.tasksManager = new TasksManager();

        // Starts empty rather than null, so events carry "" until setApplicationName is called.
        applicationName = "";

        //Restore all pending stats
        restoreStats();

        // pendingStats is only assigned inside restoreStats, so this check must come after it.
        if (pendingStats.size() > 0)
        {
            sendPendingEvents();
        }

        //Create list for statistic operations listeners
        statOperationListeners = new CopyOnWriteArrayList<StatOperationListener>();
    }

    public StatEvent getCurrentPageEvent()
    {
        return currentPageEvent;
    }

    public void setCurrentPageEvent(StatEvent currentPageEvent)
    {
        this.currentPageEvent = currentPageEvent;
    }

    /**
     * Restore the pending events stored in the file.
     */
    public void restoreStats()
    {
        FileInputStream fi = null;
        ObjectInputStream oi = null;

        // With no file, the queue starts empty.
        if (context.getFileStreamPath(FILE_NAME).exists())
        {
            try
            {
                fi = context.openFileInput(FILE_NAME);
                oi = new ObjectInputStream(fi);
                // Unchecked cast. The file holds whatever storeStats last wrote with writeObject.
                pendingStats = (ConcurrentLinkedQueue<HashMap<String, Object>>) oi.readObject();
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (FileNotFoundException f)
            {
                f.printStackTrace();
            }
            catch (StreamCorruptedException s)
            {
                s.printStackTrace();
            }
            catch (IOException i)
            {
                i.printStackTrace();
            }
            finally
            {
                try
                {
                    if (fi != null)
                    {
                        // The input stream is closed before the object stream wrapping it, so the
                        // second close acts on an already closed stream.
                        fi.close();
                    }
                    
                    if (oi != null)
                    {
                        oi.close();
                    }
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Can not store data");
                }
            }

            //Start with an empty queue if the file could not be read
            if (pendingStats == null)
            {
                pendingStats = new ConcurrentLinkedQueue<HashMap<String, Object>>();
            }
        }
        else
        {
            pendingStats = new ConcurrentLinkedQueue<HashMap<String, Object>>();
        }
    }

    /**
     * Store the pending events in the file, or clean the stats if there are none
     */
    public void storeStats()
    {
        // An empty queue deletes the file instead of writing an empty one, so the next restore
        // finds no file.
        if (pendingStats.size() > 0)
        {
            FileOutputStream fi = null;
            ObjectOutputStream oi = null;
            
            try
            {
                fi = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
                oi = new ObjectOutputStream(fi);
                // Writes the whole queue as one object. restoreStats reads it back with a single
                // readObject.
                oi.writeObject(pendingStats);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (fi != null)
                    {
                        fi.close();
                    }
                    
                    if (oi != null)
                    {
                        oi.close();
                    }
                }
                catch (IOException e)
                {
                  Log.e(TAG, "Can not store data");
                }
            }
        }
        else
        {
            cleanStats();
        }
    }

    public void cleanStats()
    {
        // Removes the file and also swaps in a new queue. Iterators already taken on the old queue
        // keep their items.
        context.deleteFile(FILE_NAME);
        pendingStats = new ConcurrentLinkedQueue<HashMap<String, Object>>();
    }

    /**
     * Send a new event.
     * @param event the event to send to every registered stats type
     */
    private void sendEvent(StatEvent event)
    {
        // Creates one operation per registered type. Each delivery succeeds or fails
        // independently.
        for (StatsType stat : statSettings.keySet())
        {
            StatOperation statOp = StatOperationFactory.create(context, stat, event, statSettings.get(stat));
            // The listeners are held weakly by the operation. The fields below keep them alive for
            // as long as this controller exists.
            statOp.addWeakCompleteListener(completeListener);
            statOp.addWeakExceptionListener(exceptionListener);

            tasksManager.post(statOp);
        }
    }

    /**
     * Any successful send triggers a retry of every queued event.
     */
    GenericEvent<Boolean> completeListener = new GenericEvent<Boolean>()
    {
        @Override
        public void performed(Object sender, EventArgs<Boolean> e)
        {
            StatOperation statOp = (StatOperation) sender;
            
            if (e.getValue1())
                sendPendingEvents();
            else
            {
                // A failed send is queued only if its operation chooses to be restored. The queued
                // entry is the operation's parameter map, which the factory can rebuild from.
                if (statOp.restoreIfNoService())
                {
                    HashMap<String, Object> pendingStat = statOp.getParameters();
                    // The "cn" value is overwritten with "offline" only when the key already
                    // exists; otherwise the map is unchanged.
                    if (pendingStat.get("cn") != null)
                        pendingStat.put("cn", "offline");
                    pendingStats.add(pendingStat);
                    storeStats();
                }
            }
        }
    };

    GenericEvent<Exception> exceptionListener = new GenericEvent<Exception>()
    {
        @Override
        public void performed(Object sender, EventArgs<Exception> e)
        {
            StatOperation statOp = (StatOperation) sender;
            
            // Exceptions queue the parameters unchanged, without the "cn" rewrite done for failed
            // completions.
            if (statOp.restoreIfNoService())
            {
                pendingStats.add(statOp.getParameters());
                storeStats();
            }
        }
    };

    /**
     * Send a single "Watch Media", a video or a podcast
     *
     * @param statsInfo   Identifier of the media if not a url
     * @param type        Type of the event
     * @param dur         Duration of the media seen
     * @param rat         Media rating
     * @param aFullStatsInfo Full identifier of the media if some
     */
    public void watchMedia(String statsInfo, StatEventType type, long dur, double rat, String aFullStatsInfo)
    {
        if (isRegisteredForStats())
        {
            StatEvent event = new StatEvent();
            event.setIssueId(this.issueId);
            // The page id is left unset when isAtPage has not set a current page event.
            if (this.currentPageEvent != null)
            {
                event.setPageId(this.currentPageEvent.getPageId());
            }
            event.setStatsInfo(aFullStatsInfo);
            event.setDate(new Date());
            event.setType(type);

            HashMap<String, Object> eventInfos = new HashMap<String, Object>();
            eventInfos.put("dur", dur);
            eventInfos.put("rat", rat);
            // Example: dur 12000, rat 4.5 and media "clip1" travel in the extra infos, not in the
            // main event fields.
            eventInfos.put("media", statsInfo);

            event.setExtraInfos(eventInfos);

            this.sendEvent(event);
        }
    }

    /**
     * Send an "application launch" event
     *
     * @param statsInfo Application identifier
     */
    public void launchApp(String statsInfo)
    {
        if (isRegisteredForStats())
        {
            StatEvent event = new StatEvent();
            // userIdentifier is static, so it is shared by every controller instance.
            event.setUserId(userIdentifier);
            event.setApplicationName(this.applicationName);
            event.setAppId(statsInfo);
            event.setStatsInfo("");
            event.setDate(new Date());
            event.setType(StatEventType.KIOSKLAUNCHAPP);
            
            this.sendEvent(event);
        }
    }

    /**
     * Send a "read issue" event
     *
     * @param statsInfo Issue identifier
     * @param issueName Issue name
     */
    public void readIssue(String statsInfo, String issueName)
    {
        if (isRegisteredForStats())
        {
            StatEvent event = new StatEvent();
            event.setUserId(userIdentifier);
            event.setApplicationName(this.applicationName);
            event.setIssueId(statsInfo);
            event.setIssueName(issueName);
            event.setStatsInfo("");
            event.setDate(new Date());
            event.setType(StatEventType.KIOSKREADISSUE);
            
            this.sendEvent(event);
        }
    }

    /**
     * Send a "download stat event"
     *
     * @param statsInfo Issue identifier
     * @param issueName Issue name
     */
    public void downloadIssue(String statsInfo, String issueName)
    {
        if (isRegisteredForStats())
        {
            StatEvent event = new StatEvent();
            event.setUserId(userIdentifier);
            event.setApplicationName(this.applicationName);
            event.setIssueId(statsInfo);
            event.setIssueName(issueName);
            event.setStatsInfo("");
            event.setDate(new Date());
            event.setType(StatEventType.KIOSKDOWNLOADISSUE);
            
            this.sendEvent(event);
        }
    }

    /**
     * Send a "remove stat event"
     *
     * @param statsInfo Issue identifier
     * @param issueName Issue name
     */
    public void removeIssue(String statsInfo, String issueName)
    {
        if (isRegisteredForStats())
        {
            StatEvent event = new StatEvent();
            event.setUserId(userIdentifier);
            event.setApplicationName(this.applicationName);
            event.setIssueId(statsInfo);
            event.setIssueName(issueName);
            event.setStatsInfo("");
            event.setDate(new Date());
            event.setType(StatEventType.KIOSKREMOVEISSUE);
            
            this.sendEvent(event);
        }
    }

    /**
     * Send a "buy order validation stat event"
     *
     * @param statsInfo Stats info
     */
    public void validateBuyOrder(String statsInfo, String aTransactionId, String aSku, String aStoreName, String aItemName, String aPrice)
    {
        if (isRegisteredForStats())
        {
            StatEvent event = new StatEvent();
            event.setUserId(userIdentifier);
            event.setApplicationName(this.applicationName);
            event.setIssueId(statsInfo);
            event.setStatsInfo("");
            event.setDate(new Date());
            event.setType(StatEventType.KIOSKBUYCOMPLETED);
            event.setTransactionId(aTransactionId);
            event.setSku(aSku);
            event.setStoreName(aStoreName);
            event.setItemName(aItemName);
            event.setPrice(aPrice);
            
            this.sendEvent(event);
        }
    }

    /**
     * Send a "buy order cancelation stat event"
     *
     * @param statsInfo Stats info
     */
    public void cancelBuyOrder(String statsInfo, String aTransactionId)
    {
        if (isRegisteredForStats())
        {
            StatEvent event = new StatEvent();
            event.setUserId(userIdentifier);
            event.setApplicationName(this.applicationName);
            event.setIssueId(statsInfo);
            event.setStatsInfo("");
            event.setDate(new Date());
            event.setType(StatEventType.KIOSKBUYCANCELED);
            event.setTransactionId(aTransactionId);
            
            this.sendEvent(event);
        }
    }

    /**
     * Send a single "Watch Media", a video.
     *
     * @param statsInfo   Identifier of the media if not a url
     * @param dur         Duration of the media seen
     * @param rat         Media rating
     * @param aFullStatsInfo Full identifier of the media if some
     */
    public void watchVideo(String statsInfo, long dur, double rat, String aFullStatsInfo)
    {
        // Listeners are notified even when no stats type is registered. Only the send depends on
        // registration.
        watchMedia(statsInfo, StatEventType.VIDEO, dur, rat, aFullStatsInfo);

        notifyWatchVideo(statsInfo, dur, rat, aFullStatsInfo);
    }

    /**
     * Send a single "Listen Podcast", a podcast.
     *
     * @param statsInfo   Identifier of the media if not a url
     * @param dur         Duration of the media seen
     * @param rat         Media rating
     * @param aFullStatsInfo Full identifier of the media if some
     */
    public void listenPodcast(String statsInfo, long dur, double rat, String aFullStatsInfo)
    {
        watchMedia(statsInfo, StatEventType.PODCAST, dur, rat, aFullStatsInfo);

        notifyListenPodcast(statsInfo, dur, rat, aFullStatsInfo);
    }

    /**
     * Send an event to select a link
     *
     * @param statsInfo Identifier of the link
     *                  link name to stat
     */
    public void selectLink(String statsInfo, String fullstatsinfo)
    {
        if (isRegisteredForStats())
        {
            StatEvent event = new StatEvent();
            event.setUserId(userIdentifier);
            event.setApplicationName(this.applicationName);
            event.setIssueId(this.issueId);
            // Like triggerAction, the page id is left unset when no page is shown.
            if (this.currentPageEvent != null)
            {
                event.setPageId(this.currentPageEvent.getPageId());
            }
            event.setStatsInfo(fullstatsinfo);
            event.setDate(new Date());
            event.setType(StatEventType.LINK);

            HashMap<String, Object> eventInfos = new HashMap<String, Object>();
            eventInfos.put("link", statsInfo);
            event.setExtraInfos(eventInfos);

            this.sendEvent(event);
        }

        notifySelectLink(statsInfo, fullstatsinfo);
    }

    /**
     * Send an event to trigger an action.
     *
     * @param aFullStatsInfo Full identifier of the widget if some
     */
    public void triggerAction(StatEventType aType, String aFullStatsInfo)
    {
        if (isRegisteredForStats())
        {
            StatEvent event = new StatEvent();
            event.setUserId(userIdentifier);
            event.setApplicationName(this.applicationName);
            event.setIssueId(this.issueId);

            // Actions may fire before any page is shown, so the page id is left unset instead of
            // failing.
            if (this.currentPageEvent != null)
            {
                event.setPageId(this.currentPageEvent.getPageId());
            }

            event.setStatsInfo(aFullStatsInfo);
            event.setDate(new Date());
            event.setType(aType);

            this.sendEvent(event);
        }

        notifyTriggerAction(aType, aFullStatsInfo);
    }

    /**
     * Return true if the current application is registered for statistics
     * @return true if at least one stat settings is registered
     */
    public boolean isRegisteredForStats()
    {
        // Events are dropped silently until register has stored at least one non-DISABLED settings
        // object.
        return (statSettings != null && statSettings.size() > 0);
    }

    public void register(String aIssueId, final StatsType aType)
    {
        // Shortcut that registers settings carrying only a type.
        this.register(aIssueId, new StatSettings()
        {
            @Override
            public StatsType getType()
            {
                return (aType);
            }
        });
    }

    /**
     * When we register for an issue, set the stats settings.
     * @param aIssueId Issue identifier
     * @param aSettings Stats settings
     */
    public void register(String aIssueId, StatSettings aSettings)
    {
        // Registering DISABLED removes all types and the issue.
        if (aSettings.getType() != StatsType.DISABLED)
        {
            //Seal the current page
            this.sealCurrentPage();

            //Clear stats settings as we registered on a new issue
            if (this.issueId == null || !this.issueId.equals(aIssueId))
            {
                this.statSettings.clear();
                this.issueId = aIssueId;
            }

            this.statSettings.put(aSettings.getType(), aSettings);
        }
        else
        {
            this.unregister();
        }
    }

    public void unregister()
    {
        //Seal the current page
        this.sealCurrentPage();

        this.statSettings.clear();
        this.issueId = null;
    }

    /**
     * Seal an event: add the time spent since the current page event was created and send it.
     *
     * @param UTIEvent the event to seal
     */
    public void sealEvent(StatEvent UTIEvent)
    {
        if (this.currentPageEvent != null && UTIEvent != null && isRegisteredForStats())
        {
            Date today = new Date();

            // Measured in milliseconds from the current page event's date, whichever event is
            // passed in. Example: page created at 10000 ms and sealed at 25000 ms gives dur 15000.
            long duration = today.getTime() - this.currentPageEvent.getDate().getTime();

            HashMap<String, Object> eventInfos = UTIEvent.getExtraInfos();

            // Events without extra infos get a new map, so "dur" is never lost.
            if (eventInfos == null) {
                eventInfos = new HashMap<String, Object>();
                UTIEvent.setExtraInfos(eventInfos);
            }

            eventInfos.put("dur", duration);

            this.sendEvent(UTIEvent);
        }
    }

    public void sealCurrentPage()
    {
        // While not registered, the current page is kept rather than cleared.
        if (isRegisteredForStats())
        {
            this.sealEvent(this.currentPageEvent);
            this.currentPageEvent = null;
        }
    }

    /**
     * Send all events stored in the queue
     */
    public void sendPendingEvents()
    {
        if (pendingStats.size() > 0)
        {
            // The iterator is taken before cleanStats swaps the queue. It still walks the old
            // items, while failures re-queued by the listeners land in the new queue and are not
            // iterated again here.
            Iterator<HashMap<String, Object>> iterator = pendingStats.iterator();
            
            //Clean the pending stats queue
            cleanStats();
            
            //We have some pending stats, so post them...
            for (; iterator.hasNext(); )
            {
                HashMap<String, Object> pendingStat = iterator.next();
                
                // Rebuilt from the stored parameter map alone, because no StatEvent is kept on
                // disk.
                StatOperation statOp = StatOperationFactory.create(context, pendingStat);
                statOp.addWeakCompleteListener(completeListener);
                statOp.addWeakExceptionListener(exceptionListener);

                tasksManager.post(statOp);
            }
        }
    }

    /**
     * Send a content view event for the specified page.
     * @param statsInfo Stats info
     */
    public void pageViewed(String statsInfo)
    {
        if (isRegisteredForStats())
        {
            StatEvent event = new StatEvent();
            event.setUserId(userIdentifier);
            event.setApplicationName(this.applicationName);
            event.setDate(new Date());
            event.setType(StatEventType.CONTENT_VIEW);
            event.setPageId(statsInfo);
            
            this.sendEvent(event);
        }
    }

    /**
     * Seal the previous page and save a new "is at page" event as the current page event
     * @param aStatsInfo stats info
     * @param aFullStatsInfo full stats info
     * @param aPageName name of the actual page
     */
    public void isAtPage(String aStatsInfo, String aFullStatsInfo, String aPageName)
    {
        // A null name is replaced with "" so the title is never null.
        if (aPageName == null)
            aPageName = "";

        //We don't generate a new stat event for the page already displayed
        if (isRegisteredForStats() && (this.currentPageEvent == null || !this.currentPageEvent.getPageId().equals(aStatsInfo)))
        {
            // Read before sealCurrentPage, which nulls currentPageEvent.
            String lastPageID = null;
            if (this.currentPageEvent != null)
            {
                lastPageID = this.currentPageEvent.getPageId();
            }

            this.sealCurrentPage();

            //Create the new StatEvent and save it as the currentPageEvent
            StatEvent event = new StatEvent();
            event.setUserId(userIdentifier);
            event.setApplicationName(this.applicationName);
            event.setIssueId(this.issueId);
            event.setPageId(aStatsInfo);
            event.setTitle(aPageName);
            event.setStatsInfo(aFullStatsInfo);
            event.setDate(new Date());
            event.setType(StatEventType.READ);

            // The previous page is recorded as "out" only when one existed with a non-empty id.
            if (!TextUtils.isEmpty(lastPageID))
            {
                HashMap<String, Object> eventInfos = new HashMap<String, Object>();
                eventInfos.put("out", lastPageID);
                event.setExtraInfos(eventInfos);
            }

            // Stored, not sent. It is sent with its duration when the next page or issue change
            // seals it.
            this.currentPageEvent = event;
        }

        notifyIsAtPage(aStatsInfo, aFullStatsInfo, aPageName);
    }

    /**
     * Save a sublayout event of the current page as the current page event
     * @param statsInfo Stats info
     */
    public void isAtSubPage(String statsInfo)
    {
        if (isRegisteredForStats())
        {
            // An empty sub-page info, or no current page, keeps the current page event as it is.
            if (!TextUtils.isEmpty(statsInfo) && this.currentPageEvent != null)
            {
                StatEvent event = new StatEvent();
                event.setUserId(userIdentifier);
                event.setApplicationName(this.applicationName);
                event.setIssueId(this.issueId);
                // Needs a current page event. The sub-layout inherits its page id and replaces it,
                // so later timing starts from this event's date.
                event.setPageId(this.currentPageEvent.getPageId());
                event.setStatsInfo(statsInfo);
                event.setDate(new Date());
                event.setType(StatEventType.SUBLAYOUT);
                
                this.currentPageEvent = event;
            }
        }

        notifyIsAtSubPage(statsInfo);
    }

    public void logoutUser(String statsInfo)
    {
        if (isRegisteredForStats())
        {
            StatEvent event = new StatEvent();
            event.setUserId(statsInfo);
            event.setApplicationName(this.applicationName);
            event.setStatsInfo("");
            event.setDate(new Date());
            event.setType(StatEventType.KIOSKUSERLOGOUT);
            
            this.sendEvent(event);
        }
        
        // Cleared even when not registered, so later events carry "" as user.
        setUserIdentifier("");
    }
    
    public void loginUser(String statsInfo)
    {
        // Set before the registration check, so the identifier is kept even when no event is sent.
        setUserIdentifier(statsInfo);
        
        if (isRegisteredForStats())
        {
            StatEvent event = new StatEvent();
            event.setUserId(statsInfo);
            event.setApplicationName(this.applicationName);
            event.setStatsInfo("");
            event.setDate(new Date());
            event.setType(StatEventType.KIOSKUSERLOGIN);
            
            this.sendEvent(event);
        }
    }

    /**
     * Get the application name identifier
     * @return the application name identifier
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Set the Application Name identifier
     * @param applicationName the application name identifier
     */
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * Notify all listeners that "is at page"
     * @param aStatsInfo stats info
     * @param aFullStatsInfo full stats info
     * @param aPageName name of the actual page
     */
    private void notifyIsAtPage (String aStatsInfo, String aFullStatsInfo, String aPageName)
    {
        // CopyOnWriteArrayList lets a listener add or remove listeners during this loop without a
        // ConcurrentModificationException.
        for (StatOperationListener statOp : statOperationListeners)
        {
            statOp.isAtPage(this, aStatsInfo, aFullStatsInfo, aPageName);
        }
    }

    /**
     * Notify all listeners that a sublayout is displayed
     */
    private void notifyIsAtSubPage (String aFullStatsInfo)
    {
        for (StatOperationListener statOp : statOperationListeners)
        {
            statOp.isAtSubPage(this, aFullStatsInfo);
        }
    }

    /**
     * Notify a link selection.
     * @param aStatsInfo stats info
     * @param aFullStatsInfo full stats info
     */
    private void notifySelectLink (String aStatsInfo, String aFullStatsInfo)
    {
        for (StatOperationListener statOp : statOperationListeners)
        {
            statOp.selectLink(this, aStatsInfo, aFullStatsInfo);
        }
    }

    /**
     * Notify a watch video.
     * @param aStatsInfo stats info
     * @param aDur duration
     * @param aRat rating
     * @param aFullStatsInfo full stats info
     */
    private void notifyWatchVideo (String aStatsInfo, long aDur, double aRat, String aFullStatsInfo)
    {
        for (StatOperationListener statOp : statOperationListeners)
        {
            statOp.watchVideo(this, aStatsInfo, aDur, aRat, aFullStatsInfo);
        }
    }

    /**
     * Notify a podcast listening.
     * @param aSize the podcast size
     * @param aRat rating
     * @param aStatsInfo stats info
     * @param aFullStatsInfo full stats info
     */
    private void notifyListenPodcast (String aStatsInfo, long aSize, double aRat, String aFullStatsInfo)
    {
        for (StatOperationListener statOp : statOperationListeners)
        {
            statOp.listenPodcast(this, aStatsInfo, aSize, aRat, aFullStatsInfo);
        }
    }

    /**
     * Notify action trigger.
     */
    private void notifyTriggerAction (StatEventType aType, String aFullStatsInfo)
    {
        for (StatOperationListener statOp : statOperationListeners)
        {
            statOp.triggerAction(this, aType, aFullStatsInfo);
        }
    }
}
