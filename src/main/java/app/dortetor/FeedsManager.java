/*
 * Keeps the in-memory list of subscribed feeds as a process-wide singleton. The list is guarded by
 * a read/write lock. Registered listeners learn of changes through a state string: "feeds",
 * "currentFeed" or "currentItem". loadFeeds is the entry point: it fills the list from storage,
 * makes the first feed current and starts a background task that refreshes every feed once the
 * configured number of minutes has passed. Removing a feed with the "imfeed" category, or an
 * update that newly gives a feed that category, asks RegistrationManager to drop or add its push
 * registration. Item navigation moves the current item within the current feed, over all items or
 * only unread ones depending on a preference.
 */
package app.dortetor;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.feed.FeedUrlFinder;
import app.feed.NetworkUtils;
import app.feed.RedirectParser;
import app.feed2.Channel;
import app.feed2.FeedItem;

import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FeedsManager {
    /**
     * Created on the first getInstance call and kept in a static field for the life of the
     * process.
     */
    private static FeedsManager instance = null;
    /**
     * A CopyOnWriteArrayList, so the loops in notifyListeners and the refresh task iterate over a
     * snapshot even if a listener adds or removes itself during a callback.
     */
    private List<OnFeedsChangedListener> feedListeners;
    /**
     * loadFeeds replaces this list as a whole. Reads are done under readLock and structural
     * changes under writeLock. Index 0 holds the most recently added feed.
     */
    private List<Channel> feeds;
    private List<OnItemChangedListener> itemListeners;
    /**
     * A single ReentrantReadWriteLock. readLock and writeLock are its two views, so any number of
     * readers may hold it at once but a writer excludes them all.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = this.lock.readLock();
    private FeedItem currentItem = null;
    private Channel currentFeed = null;
    /**
     * Minutes counted by the refresh task since its last automatic refresh. The counter is reset
     * to 0 after each refresh or whenever the interval setting is zero or less.
     */
    private int idleMinutes = 0;
    private final Lock writeLock = this.lock.writeLock();
    /**
     * Volatile so that cancelRefresh, which may run on another thread, sees the handle stored by
     * startRefresh.
     */
    private volatile ScheduledFuture<?> refreshTask = null;
    private AppPreferences settings;
    private ScheduledThreadPoolExecutor executor = null;

    public interface OnFeedsChangedListener {
        /**
         * state is the string passed to notifyListeners, or "feeds" when the refresh task calls it
         * directly.
         */
        void onFeedsChanged(String state);
    }

    public interface OnItemChangedListener {
        /**
         * nextItem passes false and previousItem passes true.
         */
        void onItemChanged(boolean forward);
    }

    public FeedsManager(Context context) {
        this.feeds = new ArrayList<>();
        this.feedListeners = new CopyOnWriteArrayList<>();
        this.itemListeners = new ArrayList<>();
        this.settings = AppPreferences.getInstance(context);
    }

    /**
     * The context is only used on the very first call. Later calls return the existing instance
     * whatever context they pass.
     */
    public static FeedsManager getInstance(Context context) {
        if (instance == null) {
            instance = new FeedsManager(context);
        }
        return instance;
    }

    /**
     * Builds a new list under the read lock, so callers can iterate it without holding the lock.
     * The Channel objects themselves are shared with the main list.
     */
    List<Channel> getImFeeds() {
        List<Channel> imFeeds = new ArrayList<>();
        this.readLock.lock();
        try {
            Iterator<Channel> it = this.feeds.iterator();
            while (it.hasNext()) {
                Channel channel = it.next();
                if (channel.hasCategory("imfeed")) {
                    imFeeds.add(channel);
                }
            }
        } finally {
            this.readLock.unlock();
        }
        return imFeeds;
    }

    public Channel getFeedByUrl(String url) {
        String bareUrl = url.replaceAll("http[s]?://(www\\.)?", "");
        this.readLock.lock();
        try {
            Iterator<Channel> it = this.feeds.iterator();
            while (it.hasNext()) {
                Channel channel = it.next();
                if (channel.getLink().replaceAll("http[s]?://(www\\.)?", "").equalsIgnoreCase(bareUrl)) {
                    return channel;
                }
            }
            return null;
        } finally {
            this.readLock.unlock();
        }
    }

    public List<Channel> getFeeds() {
        // Returns the backing list itself, not a copy, and takes no lock.
        return this.feeds;
    }

    public int getFeedCount() {
        this.readLock.lock();
        try {
            if (this.feeds == null) {
                return 0;
            }
            return this.feeds.size();
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Replaces the list under the write lock, then inspects it under the read lock. updateAllFeeds
     * takes a second read lock inside this one, which ReentrantReadWriteLock allows. The one-time
     * category update runs with bigRefresh true and no item creation. Its flag is set only if that
     * update returns true, which needs the network, so an offline start retries it on the next
     * load. With no feeds the flag is set at once because there is nothing to update.
     */
    public void loadFeeds(Context context) {
        this.writeLock.lock();
        try {
            this.feeds = Channel.loadAll(context);
        } finally {
            this.writeLock.unlock();
        }
        this.readLock.lock();
        try {
            if (this.feeds.size() > 0) {
                if (!AppPreferences.getInstance(context).areCategoriesUpdated()) {
                    if (updateAllFeeds(false, true, context)) {
                        AppPreferences.getInstance(context).markCategoriesUpdated();
                    }
                }
                this.currentFeed = this.feeds.get(0);
            } else {
                AppPreferences.getInstance(context).markCategoriesUpdated();
            }
        } finally {
            this.readLock.unlock();
        }
        notifyListeners("feeds");
        // Each call creates a new executor and schedules a new periodic task.
        startRefresh(context);
    }

    /**
     * Normalizes the input and may restart itself with a discovered feed URL or a redirect target;
     * each restart repeats every step. Returns null when no network is available. If an equivalent
     * feed already exists, that feed is returned without notifying anyone. Otherwise a new Channel
     * is saved, inserted at index 0, and "feeds" is announced.
     */
    public Channel addFeed(String url, Activity activity) {
        Channel channel = null;
        final Context context = activity.getApplicationContext();
        if (NetworkUtils.isNetworkAvailable(context)) {
            try {
                // IDN.toASCII converts internationalized labels to their ASCII form. If it throws,
                // the untouched string is kept.
                url = IDN.toASCII(url);
            } catch (Exception e) {
            }
            url = url.trim();
            // These two schemes are rewritten to http and skip the HTML probe below.
            if (url.startsWith("dortetor://") || url.startsWith("feed://")) {
                url = url.replace("dortetor://", "http://").replace("feed://", "http://");
            } else {
                if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                    url = "http://" + url;
                }
                // An HTML page may link to its feed; follow that link instead
                try {
                    // getContentType makes the request. A null content type throws here and is
                    // swallowed, so the URL is then treated as a feed address.
                    HttpURLConnection probe = (HttpURLConnection) new URL(url).openConnection();
                    boolean html = probe.getContentType().startsWith("text/html");
                    probe.disconnect();
                    if (html) {
                        String feedUrl = new FeedUrlFinder().findFeedUrl(url);
                        if (feedUrl != null) {
                            return addFeed(feedUrl, activity);
                        }
                    }
                } catch (Exception e2) {
                }
            }
            try {
                // A non-null result means the URL redirects, and the whole add is repeated with
                // the target. An http URL without a redirect gets a second check on its https
                // form. Any exception leaves the URL as it is.
                String redirectUrl = new RedirectParser().resolveRedirect(url);
                if (redirectUrl != null) {
                    return addFeed(redirectUrl, activity);
                } else if (url.startsWith("http://")) {
                    redirectUrl = new RedirectParser().resolveRedirect(url.replace("http://", "https://"));
                    if (redirectUrl != null) {
                        return addFeed(redirectUrl, activity);
                    }
                }
            } catch (Exception e3) {
            }
            // The duplicate check goes through getFeedByUrl, so scheme and www variants of a known
            // feed count as the same feed.
            channel = getFeedByUrl(url);
            if (channel == null) {
                channel = new Channel("", url, "");
                channel.save(context);
                this.writeLock.lock();
                try {
                    this.feeds.add(0, channel);
                } finally {
                    this.writeLock.unlock();
                }
                notifyListeners("feeds");
            }
        }
        return channel;
    }

    public void removeFeedAt(int index, final Context context) {
        // The read lock is released before the write lock is taken, because ReentrantReadWriteLock
        // cannot upgrade a held read lock to a write lock.
        this.readLock.lock();
        boolean valid = this.feeds.size() > index;
        this.readLock.unlock();
        if (valid) {
            Channel toRemove;
            this.writeLock.lock();
            try {
                toRemove = this.feeds.get(index);
                this.feeds.remove(index);
            } finally {
                this.writeLock.unlock();
            }
            if (toRemove.hasCategory("imfeed")) {
                RegistrationManager.getInstance(context).removeFromServer(toRemove.getLink(), AppPreferences.getInstance(context).getRegistrationId(), context);
            }
            notifyListeners("feeds");
            // Selects the neighbour of the removed feed. With three feeds and index 2 removed,
            // size becomes 2, index 2 is out of range, and index 1 becomes current. If the list
            // becomes empty, the current feed is left as it was.
            this.readLock.lock();
            try {
                if (this.feeds.size() > 0) {
                    if (index < this.feeds.size()) {
                        setCurrentFeed(this.feeds.get(index));
                    } else if (index - 1 >= 0) {
                        setCurrentFeed(this.feeds.get(index - 1));
                    }
                }
            } catch (Exception e) {
                Log.v("FeedsManager", "An error occurred while getting the feed to remove", e);
            } finally {
                this.readLock.unlock();
            }
            // Storage deletion runs off the calling thread, after the feed has already left the
            // list and listeners have been told.
            new AsyncTask<Channel, Void, String>() {
                protected String doInBackground(Channel... channels) {
                    if (channels[0] != null) {
                        channels[0].delete(context);
                    }
                    return null;
                }
            }.execute(toRemove);
        }
    }

    /**
     * The index is read before removal so the neighbour can be selected. If the feed is not in the
     * list, idx is -1 and the current feed is not changed.
     */
    public void removeFeed(Channel feed, final Context context) {
        int idx;
        this.writeLock.lock();
        try {
            idx = this.feeds.indexOf(feed);
            this.feeds.remove(feed);
        } finally {
            this.writeLock.unlock();
        }
        notifyListeners("feeds");
        if (feed.hasCategory("imfeed")) {
            RegistrationManager.getInstance(context).removeFromServer(feed.getLink(), AppPreferences.getInstance(context).getRegistrationId(), context);
        }
        this.readLock.lock();
        try {
            if (this.feeds.size() > 0 && idx >= 0) {
                if (idx < this.feeds.size()) {
                    setCurrentFeed(this.feeds.get(idx));
                } else if (idx - 1 >= 0) {
                    setCurrentFeed(this.feeds.get(idx - 1));
                }
            }
        } catch (Exception e) {
            Log.v("FeedsManager", "An error occurred while getting the feed to remove", e);
        } finally {
            this.readLock.unlock();
        }
        new AsyncTask<Channel, Void, String>() {
            protected String doInBackground(Channel... channels) {
                // Holds the write lock while deleting from storage, so the deletion waits for any
                // running reader, such as a full refresh, to finish.
                FeedsManager.this.writeLock.lock();
                try {
                    if (channels.length > 0 && channels[0] != null) {
                        channels[0].delete(context);
                    }
                } finally {
                    FeedsManager.this.writeLock.unlock();
                }
                return null;
            }
        }.execute(feed);
    }

    /**
     * Returns false for a null feed or a failed update; in that case nothing is saved and no one
     * is notified. The category is captured before updating, so a server registration is only
     * requested when this update newly adds "imfeed".
     */
    public boolean updateFeed(Channel feed, boolean createItems, Context context) {
        if (feed == null) {
            return false;
        }
        boolean isImFeed = feed.hasCategory("imfeed");
        if (!feed.update(context, createItems, false)) {
            return false;
        }
        feed.save(context);
        if (!isImFeed && feed.hasCategory("imfeed")) {
            RegistrationManager.getInstance(context).addToServer(feed.getLink(), AppPreferences.getInstance(context).getRegistrationId(), context);
        }
        notifyListeners("feeds");
        return true;
    }

    /**
     * Returns false only when there is no network. Otherwise it returns true even if individual
     * feeds fail, and only feeds whose update succeeds are saved. The read lock is held across all
     * the network updates, so adding or removing a feed waits until the whole pass ends.
     */
    public boolean updateAllFeeds(boolean createItems, boolean bigRefresh, Context context) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return false;
        }
        this.readLock.lock();
        try {
            for (Channel feed : this.feeds) {
                if (feed.update(context, createItems, bigRefresh)) {
                    feed.save(context);
                }
            }
        } finally {
            this.readLock.unlock();
        }
        notifyListeners("feeds");
        return true;
    }

    public void stopRefresh() {
        cancelRefresh();
    }

    /**
     * Sets the field without locking and announces "currentFeed" on the caller's thread.
     */
    public void setCurrentFeed(Channel feed) {
        this.currentFeed = feed;
        notifyListeners("currentFeed");
    }

    public void setCurrentItem(FeedItem item) {
        this.currentItem = item;
        notifyListeners("currentItem");
    }

    public Channel getCurrentFeed() {
        return this.currentFeed;
    }

    public FeedItem getCurrentItem() {
        return this.currentItem;
    }

    /**
     * Needs a non-null currentFeed; hasNextItem checks this. When all items are shown, the current
     * item's index plus one is used. If the current item is not in the list, indexOf gives -1, so
     * the first item is chosen. When only unread items are shown, findNextUnread searches from the
     * current index. If nothing qualifies, the current item and the listeners are left unchanged,
     * and the current item is returned either way.
     */
    public FeedItem nextItem(Context context) {
        int idx;
        if (this.settings.isShowReadItems()) {
            List<FeedItem> items = this.currentFeed.getItems(context);
            idx = items.indexOf(this.currentItem) + 1;
            if (idx < items.size()) {
                setCurrentItem(items.get(idx));
                for (OnItemChangedListener listener : this.itemListeners) {
                    listener.onItemChanged(false);
                }
            }
        } else {
            FeedItem item = this.currentFeed.findNextUnread(this.currentFeed.getItems(context).indexOf(this.currentItem));
            if (item != null) {
                setCurrentItem(item);
                for (OnItemChangedListener listener : this.itemListeners) {
                    listener.onItemChanged(false);
                }
            }
        }
        return this.currentItem;
    }

    public boolean hasNextItem(Context context) {
        if (this.currentFeed == null || context == null) {
            return false;
        }
        if (this.settings.isShowReadItems()) {
            List<FeedItem> items = this.currentFeed.getItems(context);
            // True unless the list is empty or the current item is its last entry. An item absent
            // from a non-empty list gives true, which matches nextItem moving to index 0.
            return items.size() != 0 && !items.get(items.size() - 1).equals(this.currentItem);
        } else if (this.currentFeed.findNextUnread(this.currentFeed.getItems(context).indexOf(this.currentItem)) == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Mirrors nextItem with a step of -1. An item absent from the list gives index -2, so nothing
     * moves.
     */
    public FeedItem previousItem(Context context) {
        int idx;
        if (this.settings.isShowReadItems()) {
            List<FeedItem> items = this.currentFeed.getItems(context);
            idx = items.indexOf(this.currentItem) - 1;
            if (idx >= 0) {
                setCurrentItem(items.get(idx));
                for (OnItemChangedListener listener : this.itemListeners) {
                    listener.onItemChanged(true);
                }
            }
        } else {
            FeedItem item = this.currentFeed.findPreviousUnread(this.currentFeed.getItems(context).indexOf(this.currentItem));
            if (item != null) {
                setCurrentItem(item);
                for (OnItemChangedListener listener : this.itemListeners) {
                    listener.onItemChanged(true);
                }
            }
        }
        return this.currentItem;
    }

    public boolean hasPreviousItem(Context context) {
        if (this.currentFeed == null || context == null) {
            return false;
        }
        if (this.settings.isShowReadItems()) {
            List<FeedItem> items = this.currentFeed.getItems(context);
            // False for an empty list or when the current item is the first entry; otherwise true.
            if (items.size() == 0 || items.get(0).equals(this.currentItem)) {
                return false;
            }
            return true;
        } else if (this.currentFeed.findPreviousUnread(this.currentFeed.getItems(context).indexOf(this.currentItem)) == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Adding a listener that is already registered does nothing.
     */
    public void addFeedListener(OnFeedsChangedListener listener) {
        if (!this.feedListeners.contains(listener)) {
            this.feedListeners.add(listener);
        }
    }

    public void removeFeedListener(OnFeedsChangedListener listener) {
        if (this.feedListeners.contains(listener)) {
            this.feedListeners.remove(listener);
        }
    }

    public void addItemListener(OnItemChangedListener listener) {
        if (!this.itemListeners.contains(listener)) {
            this.itemListeners.add(listener);
        }
    }

    public void removeItemListener(OnItemChangedListener listener) {
        if (this.itemListeners.contains(listener)) {
            this.itemListeners.remove(listener);
        }
    }

    /**
     * Listeners are called synchronously on whatever thread changed the state, which includes the
     * refresh executor's thread.
     */
    private void notifyListeners(String state) {
        for (OnFeedsChangedListener listener : this.feedListeners) {
            listener.onFeedsChanged(state);
        }
    }

    // Runs once a minute and refreshes all feeds when the configured interval (in minutes) has passed
    private void startRefresh(final Context context) {
        // The pool has five threads, but it runs a single fixed-delay task. Each tick starts one
        // minute after the previous one ends, and the first comes one minute after scheduling.
        // With an interval of 15, the refresh runs on the 15th tick and the count starts over. The
        // counter is reset even when updateAllFeeds returns false for lack of network, so the next
        // attempt waits a full interval again.
        this.executor = new ScheduledThreadPoolExecutor(5);
        this.refreshTask = this.executor.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                long updateInterval = FeedsManager.this.settings.getUpdateInterval();
                if (updateInterval <= 0) {
                    FeedsManager.this.idleMinutes = 0;
                    return;
                }
                FeedsManager.this.idleMinutes++;
                if (FeedsManager.this.idleMinutes >= updateInterval) {
                    FeedsManager.this.updateAllFeeds(true, false, context);
                    for (OnFeedsChangedListener l : FeedsManager.this.feedListeners) {
                        l.onFeedsChanged("feeds");
                    }
                    FeedsManager.this.idleMinutes = 0;
                }
            }
        }, 1, 1, TimeUnit.MINUTES);
    }

    private void cancelRefresh() {
        // Does nothing unless a task exists and is not already cancelled, so a repeated call has
        // no effect. cancel(false) does not interrupt a run in progress, but shutdownNow then
        // interrupts the executor's threads. Refreshing resumes only after startRefresh runs again
        // through loadFeeds.
        if (this.refreshTask != null && !this.refreshTask.isCancelled()) {
            this.refreshTask.cancel(false);
            this.executor.shutdownNow();
        }
    }
}
