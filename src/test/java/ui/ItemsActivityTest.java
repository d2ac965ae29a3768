/*
 * Checks ItemsActivity, which lists the items of FeedsManager's current feed. The tests cover
 * newest-first order, hiding read items through AppPreferences or the menu, items that arrive
 * after a paused start, and the update action against the local server. storeCurrentFeed saves a
 * three-item feed and makes its reloaded copy current. open builds an activity and waits for its
 * list, and titles joins the listed titles into one string for comparison. One test checks
 * Debouncer directly.
 */
package ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

import app.dortetor.AppPreferences;
import app.dortetor.FeedsManager;
import app.feed.FeedCalendar;
import app.feed2.Channel;
import app.feed2.FeedItem;
import eu.incomedia.dortetor.R;
import testutil.AppTest;
import ui.utils.Debouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ItemsActivityTest extends AppTest {
    /** Stores a feed of three items, I2 read, and makes it current as loaded from the database. */
    private void storeCurrentFeed() {
        Channel feed = new Channel("Feed", url("/feed"), "");
        for (int i = 1; i <= 3; i++) {
            // I1 is dated January 1 and I3 January 3. Newest first, the list reads "I3 I2 I1".
            FeedItem item = new FeedItem("I" + i, url("/i" + i), "", new FeedCalendar("2024-01-0" + i + " 10:00:00"));
            // Only I2 is marked read, so hiding read items leaves "I3 I1".
            item.setRead(i == 2);
            feed.addItem(item);
        }
        feed.save(context);
        FeedsManager.getInstance(context).setCurrentFeed(Channel.loadAll(context).get(0));
    }

    private ItemsActivity open() throws Exception {
        ItemsActivity activity = Robolectric.buildActivity(ItemsActivity.class).setup().get();
        // The list view may appear only after loading, so open waits for it.
        waitFor(() -> list(activity) != null);
        return activity;
    }

    private static ListView list(ItemsActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    private static String titles(ItemsActivity activity) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list(activity).getCount(); i++) {
            titles.append(((FeedItem) list(activity).getItemAtPosition(i)).getTitle()).append(' ');
        }
        // trim drops the trailing space; with no items the result is "".
        return titles.toString().trim();
    }

    @Test
    public void opensFeedItemsWithoutReadOnesWhenHidden() throws Exception {
        storeCurrentFeed();
        assertEquals("I3 I2 I1", titles(open()));
        // The setting changes between two opens, and the second activity picks it up.
        AppPreferences.getInstance(context).setShowReadItems(false);
        assertEquals("I3 I1", titles(open()));
    }

    @Test
    public void opensWithoutCurrentFeedShowingNoItems() throws Exception {
        assertEquals("", titles(open()));
        // With no current feed or item, setting up ContentActivity must not throw.
        Robolectric.buildActivity(ContentActivity.class).setup();
    }

    @Test
    public void leftBeforeItemsLoadShowsThemOnReturn() throws Exception {
        storeCurrentFeed();
        // the item load waits behind this task in AsyncTask's serial queue
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                // Blocks AsyncTask's serial executor until countDown. An interrupt is ignored and
                // simply ends the wait.
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        ActivityController<ItemsActivity> controller = Robolectric.buildActivity(ItemsActivity.class).setup();
        // The activity pauses and resumes while its item load is still queued behind the blocking
        // task.
        controller.pause().resume();
        busy.countDown();
        waitFor(() -> list(controller.get()) != null);
        assertEquals("I3 I2 I1", titles(controller.get()));
    }

    @Test
    public void debouncerRunsOnlyTheLastOfTasksScheduledTogether() throws Exception {
        StringBuffer ran = new StringBuffer();
        Debouncer debouncer = new Debouncer();
        // Two tasks are scheduled back to back. After the first run, an extra 100 ms catches any
        // later run, and only 'b' may appear.
        debouncer.schedule(() -> ran.append('a'));
        debouncer.schedule(() -> ran.append('b'));
        waitFor(() -> ran.length() > 0);
        Thread.sleep(100);
        assertEquals("b", ran.toString());
    }

    @Test
    public void menuHidesAndShowsReadItemsAndKeepsTheChoice() throws Exception {
        storeCurrentFeed();
        ItemsActivity activity = open();
        // clickMenuItem returns true only when the activity handles the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_hide_read));
        assertEquals("I3 I1", titles(activity));
        // A fresh menu is passed through create and prepare to read which of the two actions is
        // visible.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_hide_read).isVisible());
        assertTrue(menu.findItem(R.id.action_show_read).isVisible());

        // A new activity still hides I2, so the choice is kept beyond the activity that made it.
        ItemsActivity restarted = open();
        assertEquals("I3 I1", titles(restarted));
        shadowOf(restarted).clickMenuItem(R.id.action_show_read);
        assertEquals("I3 I2 I1", titles(restarted));
        // The first activity's menu, prepared again, reflects the choice made in the restarted
        // activity.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_hide_read).isVisible());
        assertFalse(menu.findItem(R.id.action_show_read).isVisible());
    }

    @Test
    public void updateAddsNewItemsOfServedFeedAndClosesProgress() throws Exception {
        String url = serve("/items.xml", "application/rss+xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Items</title>"
                + "<item><guid>u1</guid><title>Old</title><pubDate>Mon, 01 Jan 2024 10:00:00 +0000</pubDate></item></channel></rss>");
        // Fetches and stores the one-item feed from the server before the activity opens.
        assertTrue(FeedsManager.getInstance(context).updateFeed(new Channel("", url, ""), true, context));
        FeedsManager.getInstance(context).setCurrentFeed(Channel.loadAll(context).get(0));
        ItemsActivity activity = open();
        assertEquals("Old", titles(activity));

        // The same path now serves items-update.xml in place of the earlier body.
        serveFile("/items.xml", "application/rss+xml", "items-update.xml");
        shadowOf(activity).clickMenuItem(R.id.action_update);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is already showing right after the click, before the update
        // finishes.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitFor(() -> !progress.isShowing());
        // The new item is listed above the old one, and the database holds both.
        waitFor(() -> "New Old".equals(titles(activity)));
        assertEquals(2, Channel.loadAll(context).get(0).countItems(context, false));
    }
}
