/*
 * Runs the push registration flow end to end against a local PushServer, whose recorded requests
 * and per-token feed lists the assertions read. setUp stores the server's URL and 1 under
 * prefs_categories_updated before FeedsManager is fetched, and each test then stores feeds through
 * storeFeed and triggers a service or manager call. Most of that work finishes on other threads,
 * so results are polled with waitFor. pending() reads the pending updates table back as "url flag"
 * strings, so queued adds and removals compare as plain lists.
 */
package app.dortetor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.database.DatabaseHelper;
import app.database.PendingUpdateDao;
import app.feed2.Category;
import app.feed2.Channel;
import bl.services.InstanceIDService;
import bl.services.NotificationIntentService;
import bl.services.RegistrationIntentService;
import pushserver.PushServer;
import testutil.AppTest;
import ui.FeedsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {
    /**
     * A new server is built for each test and stopped in tearDown, so every test starts with an
     * empty request list.
     */
    private PushServer pushServer;
    private FeedsManager manager;

    @Before
    public void setUp() throws Exception {
        pushServer = new PushServer(0);
        // commit() writes synchronously, so the server address is stored before the manager or any
        // service reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prefs_push_server", pushServer.getUrl())
                .putInt("prefs_categories_updated", 1).commit();
        manager = FeedsManager.getInstance(context);
    }

    @After
    public void tearDown() {
        pushServer.stop();
    }

    private Channel storeFeed(String title, String link, boolean imFeed) {
        // The third constructor argument is left empty for every stored feed.
        Channel feed = new Channel(title, link, "");
        // The imfeed category is what makes registration send a feed's URL to the server; the
        // plain feed in the first test is never sent.
        if (imFeed) {
            feed.addCategory(new Category("imfeed"));
        }
        // Saving puts the feed in the database, where loadFeeds and the update and message code
        // find it.
        feed.save(context);
        return feed;
    }

    /**
     * Expects three requests in this order: registration with code 1 and the new token, an add for
     * the imfeed feed only, and the removal replayed from the pending table. The server then holds
     * one feed for the token, and the pending table empties.
     */
    @Test
    public void registrationRegistersImFeedsAndReplaysPendingRemovals() throws Exception {
        storeFeed("Im", "http://im.example/feed", true);
        storeFeed("Plain", "http://plain.example/feed", false);
        // The second argument true queues a removal, which pending() shows with flag 1.
        new PendingUpdateDao(context).insert("http://gone.example/feed", true);
        // loadFeeds makes the stored feeds known to the manager before the service runs.
        manager.loadFeeds(context);

        // startCommand(0, 1) delivers the intent with flags 0 and start id 1, as the system would.
        RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class, new Intent())
                .create().startCommand(0, 1).get();
        // the database is read once the service's own work is done
        waitFor(() -> shadowOf(service).isStoppedBySelf() && pushServer.requests.size() == 3);

        // The token is read only after the requests arrive, since registration is what stores it.
        String token = AppPreferences.getInstance(context).getRegistrationId();
        assertEquals(1, AppPreferences.getInstance(context).getRegistrationCode());
        assertEquals(Arrays.asList("GET /register/android/1/" + token,
                "GET /add/android/" + token + "/http://im.example/feed",
                "GET /remove/android/" + token + "/http://gone.example/feed"), pushServer.requests);
        assertEquals(1, pushServer.getFeeds(token).size());
        // The pending row may be deleted after the last request is answered, so the test polls for
        // it.
        waitFor(() -> pending().isEmpty());
    }

    /**
     * One URL keeps a single pending row: offline, the removal leaves "url 1"; a failed add then
     * turns it into "url 0", and a failed removal back into "url 1".
     */
    @Test
    public void changesWaitWhileOfflineOrServerDown() throws Exception {
        AppPreferences.getInstance(context).setRegistrationId("token1");
        Channel feed = storeFeed("Im", "http://im.example/feed", true);
        manager.loadFeeds(context);

        // offline (no Wi-Fi, data connection not to be used): the removal waits
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefs_usedataconn", false).commit();
        manager.removeFeed(feed, context);
        // Removal runs in the background; the row id is cleared once the feed is deleted.
        waitFor(() -> feed.getRowId() == null);
        assertEquals(Arrays.asList("http://im.example/feed 1"), pending());

        // online, but the server is down: the add and the removal are queued again under the feed's URL
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefs_usedataconn", true)
                .putString("prefs_push_server", "http://127.0.0.1:1").commit();
        RegistrationManager.getInstance(context).addToServer("http://im.example/feed", "token1", context);
        waitFor(() -> pending().equals(Arrays.asList("http://im.example/feed 0")));
        RegistrationManager.getInstance(context).removeFromServer("http://im.example/feed", "token1", context);
        waitFor(() -> pending().equals(Arrays.asList("http://im.example/feed 1")));
        // The first step never went online and the later ones went to another address, so the test
        // server got no requests.
        assertTrue(pushServer.requests.isEmpty());
    }

    @Test
    public void feedGainingImFeedCategoryIsAddedOnServer() throws Exception {
        AppPreferences.getInstance(context).setRegistrationId("token1");
        String url = serve("/im.xml", "application/rss+xml", "<rss version=\"2.0\"><channel><title>Im</title>"
                + "<category>imfeed</category><item><title>One</title><guid>1</guid></item></channel></rss>");
        Channel feed = storeFeed("Im", url, false);
        assertTrue(manager.updateFeed(feed, true, context));
        waitFor(() -> pushServer.getFeeds("token1").contains(url));
    }

    @Test
    public void tokenRefreshStartsRegistration() {
        // onTokenRefresh only starts a service, so the test checks the class of the next started
        // service instead of running it.
        InstanceIDService service = Robolectric.buildService(InstanceIDService.class).create().get();
        service.onTokenRefresh();
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(service).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pushMessageNotifiesStoredFeedOnlyAndOpensIt() throws Exception {
        String url = serve("/news.xml", "application/rss+xml", "<rss version=\"2.0\"><channel><title>News</title>"
                + "<item><title>One</title><guid>1</guid></item></channel></rss>");
        Channel feed = storeFeed("News", url, false);
        NotificationIntentService service = Robolectric.buildService(NotificationIntentService.class).create().get();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);

        Bundle unknown = new Bundle();
        unknown.putString("feed_url", "http://unknown.example/feed");
        service.onMessageReceived("sender", unknown);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        Bundle message = new Bundle();
        message.putString("feed_url", url);
        message.putString("feed_title", "News");
        service.onMessageReceived("sender", message);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertNotNull(notifications.getNotificationChannel(posted.get(0).getChannelId()));
        // getSavedIntent returns the intent wrapped in the notification's PendingIntent.
        Intent intent = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(FeedsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("feed_url"));

        // the intent updates that feed and makes its first unread item current
        Robolectric.buildActivity(FeedsActivity.class, intent).setup();
        // The activity starts the feed update in the background, so the current item is polled
        // for.
        waitFor(() -> manager.getCurrentItem() != null);
        assertEquals("One", manager.getCurrentItem().getTitle());
        assertEquals(feed, manager.getCurrentFeed());
    }

    /**
     * Each row becomes "feed_url is_delete", for example "...feed 1" for a queued removal, and the
     * cursor is handed back through DatabaseHelper.releaseCursor.
     */
    private List<String> pending() {
        List<String> rows = new ArrayList<>();
        Cursor cursor = new PendingUpdateDao(context).queryAll();
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(cursor.getColumnIndex("feed_url")) + " " + cursor.getInt(cursor.getColumnIndex("is_delete")));
        }
        DatabaseHelper.getInstance(context).releaseCursor(cursor);
        return rows;
    }
}
