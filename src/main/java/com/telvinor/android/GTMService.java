package com.telvinor.android;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class GTMService {

    private static final String TAG = "GAv4";

    private static final int CONTAINER_RESOURCE_ID = R.raw.gtm_default_container;

    /**
     * Notified once the container has been loaded successfully.
     */
    public static interface ReadyListener {
        void onReady(GTMService dataLayer);
    }

    private final String CONTAINER_ID;

    private static GTMService sInstance;
    private final Context mContext;
    private TagManager mTagManager;
    private ContainerHolder mContainerHolder;
    // Listeners for container-ready events.
    private final Collection<ReadyListener> mReadyListeners = new ArrayList<ReadyListener>();
    // Data layer events are queued unless the gtm lib is loaded and initialized.
    private volatile boolean mContainerLoaded = false;
    private boolean mContainerLoadStarted = false;
    // Single thread on which the tag manager is set up and data layer pushes are made.
    private final ExecutorService mDataLayerExecutor;
    private Queue<Map<String, Object>> mPendingEvents = new LinkedList<Map<String, Object>>();
    // Guards mContainerLoadStarted so only one container load runs at a time.
    private final Object mSynchronizer = new Object();

    /**
     * Only the first caller's context is kept; later contexts are ignored.
     */
    public static GTMService getInstance(Context context) {
        if (sInstance == null) {
            synchronized (GTMService.class) {
                if (sInstance == null) {
                    sInstance = new GTMService(context);
                }
            }
        }
        return sInstance;
    }

    private GTMService(Context context) {
        CONTAINER_ID = context.getString(R.string.google_tagmanager);
        mContainerLoaded = false;
        mContainerLoadStarted = false;
        mContext = context;
        mDataLayerExecutor = Executors.newSingleThreadExecutor();
        // TagManager setup and the container load run on the executor, not on the caller's thread.
        mDataLayerExecutor.submit(new Runnable() {
            @Override
            public void run() {
                /* Load GTMservice and TagManager on delay */
                mTagManager = TagManager.getInstance(context);
                mTagManager.setVerboseLoggingEnabled(true);

                ensureContainerLoaded();
            }
        });
    }

    // Timeout for loading the container.
    private static final int MAX_GTM_CONTAINER_LOAD_TIME_IN_SECONDS = 5;
    /**
     * Should be called on the datalayer queue.
     */
    private void ensureContainerLoaded() {
        synchronized (mSynchronizer) {
            if (mContainerLoadStarted) {
                return;
            }
            // The flag is set under the lock, so only the first caller starts a load. The load
            // itself runs outside the lock.
            mContainerLoadStarted = true;
        }

        // Prefers a freshly fetched container and falls back to the bundled default resource.
        PendingResult<ContainerHolder> pending = mTagManager.loadContainerPreferFresh(CONTAINER_ID,
                R.raw.gtm_default_container);

        ResultCallback<ContainerHolder> callback = new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                //If the result callback is never called,
                // we won't be able to initialize GTMService.
                mContainerHolder = containerHolder;
                // Once this is true, push() submits to the executor instead of queueing. If
                // loading fails or times out, it stays false and the next push starts a new load.
                mContainerLoaded = mContainerHolder.getStatus().isSuccess();
                if (mContainerLoaded) {
                    flushDataLayerQueue();
                    // Listeners are told only here, on a successful load. A listener registered
                    // afterwards is never called.
                    informReadyListeners();
                } else {
                    Log.w(TAG, "Error loading container");
                    synchronized (mSynchronizer) {
                        mContainerLoadStarted = false;
                    }
                }
            }
        };

        // If no result arrives within 5 seconds, the callback receives a non-success status, so
        // the load counts as failed.
        pending.setResultCallback(callback, MAX_GTM_CONTAINER_LOAD_TIME_IN_SECONDS,
                TimeUnit.SECONDS);
    }

    /**
     * Pushes all queued events to the data layer on the datalayer queue.
     */
    private void flushDataLayerQueue() {
        // Drained on the executor thread, the same thread that assigned mTagManager.
        mDataLayerExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final DataLayer layer = mTagManager.getDataLayer();
                // Same lock as push(), so an add cannot interleave with the drain.
                synchronized (mPendingEvents) {
                    for (Map<String, Object> update = mPendingEvents.poll();
                            update != null;
                            update = mPendingEvents.poll()) {
                        layer.push(update);
                        final long nowtimeNanos = System.nanoTime();
                    }
                }
            }
        });
    }

    private void informReadyListeners() {
        for (ReadyListener listener : mReadyListeners) {
            listener.onReady(GTMService.this);
        }
    }

    /**
     * Register a listener to be called when the container has been loaded
     * successfully.
     *
     * @param listener
     */
    public void registerReadyListener(ReadyListener listener) {
        // ensure only unique instances are added
        if (!mReadyListeners.contains(listener)) {
            mReadyListeners.add(listener);
        }
    }

    /**
     * If the container has been initialized, requests that the container refresh.
     */
    public void refreshContainer() {
        // Does nothing until a load has succeeded, which also means mContainerHolder is set.
        if (mContainerLoaded) {
            mContainerHolder.refresh();
        }
    }

    /**
     * Pushes an event to the data layer.
     * @param event - The event name being logged
     * @param update - The event data being tracked under the event name.
     */
    public void pushEvent(final String event, Map<String, Object> update) {
        pushEvent(event, update, false);
    }

    /**
     * Pushes an event to the data layer.
     * @param event - The event name being logged
     * @param update - The event data being tracked under the event name.
     * @param clearAfterUpdate - set to true to push a second update that sets
     * all keys of the update to null afterwards.
     */
    public void pushEvent(final String event, final Map<String, Object> update, boolean clearAfterUpdate) {
        // put the event key into the update on a new map, then push that.
        final Map<String, Object> eventUpdate = new HashMap<String, Object>(update);
        // The caller's map is copied and left unchanged. "event" replaces any "event" key already
        // in update.
        eventUpdate.put("event", event);
        push(eventUpdate);
        if (clearAfterUpdate) {
            // Built from update, so it has no "event" key. For example, {"screen":"Menu"} with
            // event "open" pushes {"screen":"Menu","event":"open"} and then {"screen":null}.
            final Map<String, Object> clear_update = new HashMap<String, Object>(update);
            for (Map.Entry<String, Object> entry : clear_update.entrySet()) {
                entry.setValue(null);
            }
            push(clear_update);
        }
    }

    /**
     * Performs the actual push to the data layer on the data layer executor.
     */
    private class PushTask implements Runnable {
        private final Map<String, Object> mUpdate;

        PushTask(Map<String, Object> update) {
            mUpdate = update;
        }

        @Override
        public void run() {
            final DataLayer architecture = mTagManager.getDataLayer();
            architecture.push(mUpdate);
        }
    }

    /**
     * Generic push method. Queues the update until the container has been loaded.
     */
    public void push(final Map<String, Object> update) {

        if (mContainerLoaded) {
            mDataLayerExecutor.submit(new PushTask(update));
        } else {
            synchronized (mPendingEvents) {
                if (mContainerLoaded) {
                    mDataLayerExecutor.submit(new PushTask(update));
                } else {
                    mPendingEvents.add(update);
                }
            }
            mDataLayerExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    ensureContainerLoaded();
                }
            });
        }
    }

}
