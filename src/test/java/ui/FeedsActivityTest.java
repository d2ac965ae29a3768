/*
 * Drives FeedsActivity through Robolectric against the local server and the app's database. The
 * tests cover showing stored feeds, adding feeds through the add dialog, a view intent, the
 * clipboard or a feed_url extra, removing a feed by long press, and the two-pane layout. Each test
 * builds an activity, acts on its views or dialogs, then uses waitFor until background loading has
 * reached the list, the fragments or a started intent before asserting. Feed data comes either
 * from resource files served with their server placeholder filled in, or from Channel and FeedItem
 * objects saved straight to the database. start and add wrap the steps that most tests repeat.
 */
package ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.Lock;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.dortetor.FeedsManager;
import app.database.ItemDao;
import app.feed.FeedCalendar;
import app.feed2.Channel;
import app.feed2.FeedItem;
import eu.incomedia.dortetor.R;
import testutil.AppTest;
import ui.fragments.ContentFragment;
import ui.fragments.FeedsFragment;
import ui.fragments.ItemsFragment;
import ui.utils.ClipboardUtils;
import ui.views.AnimatedRelativeLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedsActivityTest extends AppTest {
    @Test
    public void startShowsStoredFeeds() throws Exception {
        new Channel("First", "http://a.example/feed", "").save(context);
        new Channel("Second", "http://b.example/feed", "").save(context);
        // the loading layout stays while the feeds load
        Lock lock = heldFeedsLock();
        // With the read lock held, setup runs the activity through create and resume while the
        // feed load blocks. That is why the loading text is present and the add button (fab) is
        // still missing.
        ActivityController<FeedsActivity> controller = Robolectric.buildActivity(FeedsActivity.class).setup();
        final FeedsActivity activity = controller.get();
        assertNotNull(activity.findViewById(R.id.loading_alert_line1));
        assertNull(activity.findViewById(R.id.fab));
        // leaving and coming back while the feeds load
        controller.pause().resume();
        // The load finishes only after the pause and resume. The test checks that its result still
        // reaches the resumed activity.
        lock.unlock();
        waitFor(() -> activity.findViewById(R.id.fab) != null);
        ListView list = activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The feed saved later is listed first.
        assertEquals("Second", ((Channel) list.getAdapter().getItem(0)).getTitle());
    }

    private FeedsActivity start() throws Exception {
        // The fab only appears once the feeds have loaded, so waiting for it means the activity is
        // ready to use.
        FeedsActivity activity = Robolectric.buildActivity(FeedsActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.fab) != null);
        return activity;
    }

    /** Adds url through the add button's dialog; returns the dialog's prefilled text. */
    private String add(FeedsActivity activity, String url) {
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The add dialog's view is the EditText itself. Its text is read before the url overwrites
        // it.
        EditText input = (EditText) shadowOf(dialog).getView();
        String prefilled = input.getText().toString();
        input.setText(url);
        // The positive button submits the typed URL. The feed is then added in the background,
        // which is why callers wait afterwards.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return prefilled;
    }

    @Test
    public void addButtonAddsRssAndLinkedAtomFeeds() throws Exception {
        String rss = serveFile("/rss.xml", "application/rss+xml", "feeds-rss.xml");
        String atom = serveFile("/atom.xml", "application/atom+xml", "feeds-atom.xml");
        String page = serve("/page.html", "text/html",
                "<html><head><link rel=\"alternate\" type=\"application/atom+xml\" href=\"" + atom + "\"></head></html>");
        FeedsActivity activity = start();
        ListView list = activity.findViewById(android.R.id.list);
        // A URL on the clipboard is offered as the dialog's prefilled text, as the assertion on
        // the next line checks.
        ClipboardUtils.setText(context, rss);
        assertEquals(rss, add(activity, rss));
        waitFor(() -> list.getAdapter().getCount() == 1 && "Rss Feed".equals(((Channel) list.getAdapter().getItem(0)).getTitle()));
        ClipboardUtils.setText(context, "no url");
        // The page is HTML whose alternate link points at the Atom feed, so adding the page adds
        // that feed.
        assertEquals("http://", add(activity, page));
        // The newly added Atom feed moves to the top of the list, ahead of the RSS feed.
        waitFor(() -> list.getAdapter().getCount() == 2 && "Atom Feed".equals(((Channel) list.getAdapter().getItem(0)).getTitle()));
        assertEquals(2, Channel.loadAll(context).size());
        assertEquals(2, Channel.loadAll(context).get(1).countItems(context, false));
        // added in the background, a feed is listed at once, so adding it again finds it
        Channel again = CompletableFuture.supplyAsync(() -> FeedsManager.getInstance(context).addFeed(rss + "?again", activity)).get();
        // Both calls run off the main thread. assertSame checks that the second call returns the
        // very same Channel object. The "?again" query is new to the app, but the server still
        // serves rss.xml for it.
        assertSame(again, CompletableFuture.supplyAsync(() -> FeedsManager.getInstance(context).addFeed(rss + "?again", activity)).get());
    }

    @Test
    public void addButtonRejectsNonFeed() throws Exception {
        // This HTML has no alternate link, so there is no feed to find.
        String page = serve("/plain.html", "text/html", "<html><head></head><body>no feed</body></html>");
        FeedsActivity activity = start();
        add(activity, page);
        String error = context.getString(R.string.feed_add_error_description);
        // The error arrives asynchronously, so the test waits until the latest alert dialog
        // carries the add-error message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && error.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // A failed add must leave nothing behind in the database, in FeedsManager or in the list.
        waitFor(() -> Channel.loadAll(context).isEmpty());
        assertTrue(FeedsManager.getInstance(context).getFeeds().isEmpty());
        assertEquals(0, ((ListView) activity.findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void viewIntentAndX5FeedClipboardAddFeedAndOpenItems() throws Exception {
        String rss = serveFile("/rss.xml", "application/rss+xml", "feeds-rss.xml");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(rss.replace("http://", "feed://")));
        FeedsActivity activity = Robolectric.buildActivity(FeedsActivity.class, view).setup().get();
        // peekNextStartedActivity leaves the intent queued; getNextStartedActivity on the next
        // line takes it off the queue.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ItemsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Rss Feed", FeedsManager.getInstance(context).getCurrentFeed().getTitle());
        assertEquals(2, FeedsManager.getInstance(context).getCurrentFeed().countItems(context, false));

        // Atom content is served under /x5feed.xml with an RSS content type. The second activity
        // starts with no intent data, so the URL comes only from the clipboard.
        String x5 = serveFile("/x5feed.xml", "application/rss+xml", "feeds-atom.xml");
        ClipboardUtils.setText(context, x5);
        FeedsActivity second = Robolectric.buildActivity(FeedsActivity.class).setup().get();
        waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
        assertEquals(ItemsActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Atom Feed", FeedsManager.getInstance(context).getCurrentFeed().getTitle());
        // The clipboard is emptied once its URL has been used.
        assertEquals("", ClipboardUtils.getText(context));
        assertEquals(2, Channel.loadAll(context).size());
    }

    @Test
    public void feedUrlTaskGoesToRecreatedActivity() throws Exception {
        String rss = serveFile("/rss.xml", "application/rss+xml", "feeds-rss.xml");
        new Channel("Rss", rss, "").save(context);
        // offline, the feed_url task waits for the network while the screen rotates
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The test turns prefs_usedataconn off; commit writes the change before the activity
        // starts.
        prefs.edit().putBoolean("prefs_usedataconn", false).commit();
        ActivityController<FeedsActivity> controller = Robolectric.buildActivity(FeedsActivity.class,
                new Intent().putExtra("feed_url", rss)).setup();
        // A dialog is shown while the feed_url task waits.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // recreate destroys the activity and builds a new one. The dialog's base context must be
        // that new instance, which shows the running task was handed over to it.
        FeedsActivity activity = controller.recreate().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        // Turning the preference back on lets the waiting task finish, and it starts ItemsActivity
        // from the recreated activity.
        prefs.edit().putBoolean("prefs_usedataconn", true).commit();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ItemsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Stores a feed whose items are published on consecutive days, the first oldest. */
    private Channel store(String title, String... items) {
        // The feed URL comes from the lower-cased title, for example "/kept". No page is served
        // there, so fetching it would return 404.
        Channel feed = new Channel(title, url("/" + title.toLowerCase()), "");
        for (int i = 0; i < items.length; i++) {
            // Item i gets day i + 1, so the first item is dated "2024-01-01 10:00:00" and the
            // second "2024-01-02 10:00:00". Since only one digit is added, this works for at most
            // nine items.
            feed.addItem(new FeedItem(items[i], url("/" + items[i]), "", new FeedCalendar("2024-01-0" + (i + 1) + " 10:00:00")));
        }
        feed.save(context);
        return feed;
    }

    @Test
    public void longPressRemovesFeed() throws Exception {
        Channel kept = store("Kept", "K1");
        long removed = store("Removed", "X1", "X2").getRowId();
        FeedsActivity activity = start();
        ListView list = activity.findViewById(android.R.id.list);
        waitFor(() -> list.getCount() == 2);
        // Calls the listener directly with position 0 and no view. Position 0 is "Removed", the
        // feed stored later, as the dialog title confirms.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Removed", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getCount() == 1 && Channel.loadAll(context).size() == 1);
        assertEquals("Kept", ((Channel) list.getItemAtPosition(0)).getTitle());
        assertEquals(kept.getRowId(), Channel.loadAll(context).get(0).getRowId());
        // The removed feed's items are waited for on their own, as they may go after the feed row.
        // The kept feed's single item must remain.
        waitFor(() -> new ItemDao(context).queryByFeed(removed, true).getCount() == 0);
        assertEquals(1, new ItemDao(context).queryByFeed(kept.getRowId(), true).getCount());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void twoPanesShowFeedsItemsAndContent() throws Exception {
        // The landscape w800dp-h480dp qualifiers select the layout with a left and a right
        // container.
        store("Feed", "I1", "I2");
        FeedsActivity activity = start();
        FragmentManager fragments = activity.getFragmentManager();
        assertTrue(fragments.findFragmentById(R.id.left_container) instanceof FeedsFragment);
        ItemsFragment items = (ItemsFragment) fragments.findFragmentById(R.id.right_container);
        // both list panes can slide
        assertTrue(fragments.findFragmentById(R.id.left_container).getView() instanceof AnimatedRelativeLayout);
        assertTrue(items.getView() instanceof AnimatedRelativeLayout);
        waitFor(() -> items.getListAdapter().getCount() == 2);
        // Items are listed newest first (I2, then I1), so position 1 is I1, the item the content
        // pane shows.
        items.getListView().performItemClick(null, 1, 0);
        // Opening an item moves the items pane to the left container and puts the content in the
        // right one.
        waitFor(() -> fragments.findFragmentById(R.id.right_container) instanceof ContentFragment);
        assertTrue(fragments.findFragmentById(R.id.left_container) instanceof ItemsFragment);
        ContentFragment content = (ContentFragment) fragments.findFragmentById(R.id.right_container);
        assertEquals("I1", content.getContent().getTitle());
        // a fresh start while an item is current opens on items and content
        FragmentManager again = start().getFragmentManager();
        waitFor(() -> again.findFragmentById(R.id.right_container) instanceof ContentFragment);
        assertTrue(again.findFragmentById(R.id.left_container) instanceof ItemsFragment);
        // Pressing back from the content returns to feeds and items and clears the current item,
        // without finishing the activity.
        activity.onBackPressed();
        waitFor(() -> fragments.findFragmentById(R.id.right_container) instanceof ItemsFragment);
        assertTrue(fragments.findFragmentById(R.id.left_container) instanceof FeedsFragment);
        assertNull(FeedsManager.getInstance(context).getCurrentItem());
        assertFalse(activity.isFinishing());
    }
}
