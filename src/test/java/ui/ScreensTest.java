/*
 * Robolectric tests that drive the app's screens (item content, slideshow, media player, settings,
 * information and the feed list's update-all) against feeds and images that the AppTest helpers
 * serve over HTTP. storeFeed saves a channel, updates it through FeedsManager and sets the current
 * feed and item, and the content and slideshow tests build their activity only after that call.
 * Each test then checks views, the next started intent, the latest dialog, or the read flag as
 * reloaded from storage. AppPreferences, FeedsManager and ImageCache are reached through
 * getInstance(context), so values set on them before an activity is built are what that activity
 * reads.
 */
package ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import app.dortetor.AppPreferences;
import app.dortetor.FeedsManager;
import app.feed.ImageCache;
import app.feed2.Channel;
import app.feed2.FeedItem;
import eu.incomedia.dortetor.R;
import testutil.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Content, slideshow, media, settings, information and update-all screens. */
public class ScreensTest extends AppTest {

    // Stores screens-feed.xml (newest first: gallery, video, plain) and makes item `index` current,
    // as FeedsActivity and ItemsActivity do; returns the stored feed.
    private Channel storeFeed(int index) throws Exception {
        // The channel is saved before updateFeed is called, and the assertTrue stops the test here
        // if the update reports failure, rather than in a later view check.
        Channel feed = new Channel("", serveFile("/screens/feed.xml", "application/atom+xml", "screens-feed.xml"), "");
        feed.save(context);
        FeedsManager manager = FeedsManager.getInstance(context);
        assertTrue(manager.updateFeed(feed, true, context));
        // The channel is reloaded from storage instead of reusing the local object; get(0) takes
        // the first stored channel, which in these tests is the only one saved before this call.
        feed = Channel.loadAll(context).get(0);
        manager.setCurrentFeed(feed);
        // The index picks from getItems in the order the store returns them, and the tests rely on
        // that order: 0 is the gallery item, 1 the video and 2 the plain one.
        manager.setCurrentItem(feed.getItems(context).get(index));
        return feed;
    }

    private Activity openItem(int index) throws Exception {
        storeFeed(index);
        // setup() runs the activity through create, start and resume; idling the main looper then
        // runs work posted during those steps, so the asserts see the finished screen.
        Activity activity = Robolectric.buildActivity(ContentActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private FeedItem stored(int index) {
        // Reads the item back from storage, so asserts see what the activity saved and not an
        // object it changed only in memory.
        return Channel.loadAll(context).get(0).getItems(context).get(index);
    }

    private static String text(Activity activity, int id) {
        // Throws if the id is missing or the view is not a TextView, which makes a test fail at
        // the lookup.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image has all pixels zero, so only the width and height matter; the
        // slideshow test tells its two images apart by width.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    // An RSS feed `name` with items name1..nameN, the newest last.
    private static String rss(String name, int items) {
        // For example, rss("a", 2) gives a channel titled "a" with items a1 and a2, used both as
        // title and guid, and a2 carries the later pubDate day.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + name + "</title>");
        for (int i = 1; i <= items; i++) {
            xml.append("<item><title>").append(name).append(i).append("</title><guid>").append(name).append(i)
                    .append("</guid><pubDate>2024-03-0").append(i).append(" 10:00:00</pubDate></item>");
        }
        return xml.append("</channel></rss>").toString();
    }

    // ShareActionProvider.setShareIntent hands the intent to the (package-private)
    // ActivityChooserModel registered under its history file name.
    private static Intent shareIntent(Activity activity) throws Exception {
        // ActivityChooserModel is package-private, so its public methods are reached by
        // reflection; setAccessible lets them be invoked from this package despite the class's
        // access.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Method intent = model.getMethod("getIntent");
        intent.setAccessible(true);
        // get is static, hence the null receiver; it returns the model registered under the
        // default history file, and getIntent gives the intent that setShareIntent last handed to
        // it.
        return (Intent) intent.invoke(get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
    }

    @Test
    public void openItemShowsItAndStoresItRead() throws Exception {
        Activity activity = openItem(0);
        assertEquals("Gallery entry", text(activity, R.id.content_title));
        assertEquals("by Ann Writer in Screens Feed", text(activity, R.id.content_sub_title));
        // published 10:00 UTC, shown in the default time zone
        Calendar published = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Only year to second are set; the milliseconds keep their value from creation, but
        // neither DateFormat shows them.
        published.set(2024, Calendar.MARCH, 3, 10, 0, 0);
        assertEquals(DateFormat.getDateInstance().format(published.getTime()) + " "
                + DateFormat.getTimeInstance().format(published.getTime()), text(activity, R.id.contentDateTime));
        // The counter reads position over total: the first of three stored items.
        assertEquals("1 / 3", text(activity, R.id.item_counter));
        // The body is the data of the WebView's last loadDataWithBaseURL call; the assertion
        // message prints the whole body if the check fails.
        String body = shadowOf((WebView) activity.findViewById(R.id.content_body)).getLastLoadDataWithBaseURL().data;
        assertTrue(body, body.contains("Two <b>pictures</b><img src=\"http://img.example/a.png\">"));
        // The gallery item is expected to show the gallery and sound buttons and hide the video
        // button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_view_gallery_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_view_sound_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.content_view_video_button).getVisibility());
        // Opening the item must have saved it as read, seen here through a fresh load.
        assertTrue(stored(0).isRead());
    }

    @Test
    @Config(qualifiers = "land")
    public void contentInLandscapeHandsOverToFeedsAndCloses() throws Exception {
        Activity activity = openItem(0);
        // In landscape ContentActivity is expected to start FeedsActivity and finish itself
        // instead of showing the item.
        assertEquals(FeedsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contentMenuNavigatesSharesMarksUnreadAndReportsAbuse() throws Exception {
        Activity activity = openItem(1);
        // The share intent's text is the current item's link; it is checked again after each move
        // to show that the intent follows the shown item.
        assertEquals("http://news.example/video", shareIntent(activity).getStringExtra(Intent.EXTRA_TEXT));
        // From index 1, next shows index 0 (the gallery item), so next moves toward the start of
        // the stored order and prev back toward its end.
        shadowOf(activity).clickMenuItem(R.id.action_content_next);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gallery entry", text(activity, R.id.content_title));
        assertEquals("http://news.example/gallery", shareIntent(activity).getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.action_content_prev);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Video entry", text(activity, R.id.content_title));
        assertEquals("http://news.example/video", shareIntent(activity).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(stored(1).isRead());
        // No looper idle is needed: marking unread reaches storage within the menu click.
        shadowOf(activity).clickMenuItem(R.id.action_content_unread);
        assertFalse(stored(1).isRead());
        shadowOf(activity).clickMenuItem(R.id.action_content_abuse);
        Intent abuse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abuse.getAction());
        // The abuse link carries the feed URL encoded with Uri.encode as the feed query parameter.
        assertEquals("http://www.newsreader.example/abuse.html?feed=" + Uri.encode(url("/screens/feed.xml")), abuse.getDataString());
    }

    @Test
    public void galleryOpensSlideshowShowingServedImage() throws Exception {
        // Both images are served before the item opens; the 3 and 2 pixel widths let the check at
        // the end tell which one the first page shows.
        serve("/screens/one.png", "image/png", png(3, 2));
        serve("/screens/two.png", "image/png", png(2, 2));
        Activity content = openItem(0);
        content.findViewById(R.id.content_view_gallery_button).performClick();
        Intent intent = shadowOf(content).getNextStartedActivity();
        assertEquals(SlideshowActivity.class.getName(), intent.getComponent().getClassName());
        // The slideshow is built with the very intent the content screen started, so any extras it
        // carries reach SlideshowActivity.
        Activity slideshow = Robolectric.buildActivity(SlideshowActivity.class, intent).setup().get();
        ViewPager pager = slideshow.findViewById(R.id.slideshow_pager);
        // Two pages, one for each served image of the gallery item.
        assertEquals(2, pager.getAdapter().getCount());
        ImageView image = pager.getChildAt(0).findViewById(R.id.slideshow_image);
        // The image arrives off the main thread, so the test waits for the drawable instead of
        // checking at once.
        waitFor(() -> image.getDrawable() != null);
        assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // Once loaded, the page shows its content and hides the loading view.
        assertEquals(View.VISIBLE, pager.getChildAt(0).findViewById(R.id.slideshow_content).getVisibility());
        assertEquals(View.GONE, pager.getChildAt(0).findViewById(R.id.slideshow_loading).getVisibility());
    }

    @Test
    public void imageCacheKeepsInMemoryOnlyWhatFitsItsSize() {
        ImageCache cache = ImageCache.getInstance(context);
        // each 1000 x 1000 bitmap takes 4 MB, so memory keeps only the last one
        for (int i = 0; i < 2; i++) cache.store("http://img.example/" + i, Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        // Emptying the cache directory removes any copies written to disk, so each load below can
        // only be answered from memory.
        for (File file : context.getCacheDir().listFiles()) file.delete();
        assertNull(cache.load("http://img.example/0"));
        assertNotNull(cache.load("http://img.example/1"));
    }

    @Test
    public void videoStartsViewerOrFallsBackToMediaActivity() throws Exception {
        Activity content = openItem(1);
        View button = content.findViewById(R.id.content_view_video_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        // By default Robolectric lets startActivity succeed, so the first click records a view
        // intent for the video URL and type.
        button.performClick();
        Intent view = shadowOf(content).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url("/screens/clip.mp4"), view.getDataString());
        assertEquals("video/mp4", view.getType());
        // no app plays the video: MediaActivity does
        shadowOf((Application) context).checkActivities(true);
        button.performClick();
        Intent media = shadowOf(content).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), media.getComponent().getClassName());
        assertEquals("video/mp4", media.getType());
        Activity player = Robolectric.buildActivity(MediaActivity.class, media).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.media_player));
        assertEquals(url("/screens/clip.mp4"), video.getVideoURIString());
        // START means the VideoView was given the URI and start() was called during setup.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void settingsListFiveAndIntervalReachesTimer() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceScreen screen = activity.getPreferenceScreen();
        String[] keys = { "prefs_posts_strategy", "prefs_unreadposts_strategy", "prefs_update_interval",
                "prefs_usedataconn", "prefs_showreaditems" };
        // The screen must hold exactly these five preferences, in this order, and the list view
        // must show all five.
        assertEquals(keys.length, screen.getPreferenceCount());
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], screen.getPreference(i).getKey());
        }
        assertEquals(5, activity.getListView().getAdapter().getCount());
        // getUpdateInterval is private, so it is invoked by reflection after the list value
        // changes.
        Method interval = AppPreferences.class.getDeclaredMethod("getUpdateInterval");
        interval.setAccessible(true);
        ((ListPreference) activity.findPreference("prefs_update_interval")).setValue("60");
        // Setting the list value "60" must yield 60L, so the stored string is read back as a long.
        assertEquals(60L, interval.invoke(AppPreferences.getInstance(context)));
    }

    @Test
    public void informationShowsDetailsAndDebugOnTenthTap() throws Exception {
        // The registration values are set before the activity is built, so its onCreate shows
        // them.
        AppPreferences.getInstance(context).setRegistrationId("reg-42");
        AppPreferences.getInstance(context).setRegistrationCode(7);
        Activity activity = Robolectric.buildActivity(InformationActivity.class).setup().get();
        // Runs of whitespace are collapsed, so line breaks or extra spaces in the shown text do
        // not fail the check.
        assertEquals("Version 1.0", text(activity, R.id.info_version).replaceAll("\\s+", " "));
        // The expected year is the current one, so the check does not depend on when the test
        // runs.
        assertEquals("Copyright " + Calendar.getInstance().get(Calendar.YEAR) + " Example Labs",
                text(activity, R.id.info_copyright));
        assertEquals("Registration Id: reg-42", text(activity, R.id.info_regid));
        assertEquals("Registration Code: 7", text(activity, R.id.info_regcode));
        View image = activity.findViewById(R.id.info_image);
        // Nine taps must leave the debug view hidden; only the tenth tap shows it.
        for (int i = 0; i < 9; i++) {
            image.performClick();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.info_debug).getVisibility());
        image.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_debug).getVisibility());
    }

    @Test
    public void updateAllFromFeedsMenuAddsNewItems() throws Exception {
        for (String name : new String[] { "a", "b" }) {
            // Each feed is first served and stored with one item, so the later update has exactly
            // one new item to add per feed.
            Channel feed = new Channel("", serve("/screens/" + name + ".xml", "application/rss+xml", rss(name, 1)), "");
            feed.save(context);
            assertTrue(FeedsManager.getInstance(context).updateFeed(feed, true, context));
        }
        FeedsActivity activity = Robolectric.buildActivity(FeedsActivity.class).setup().get();
        // The feed list builds its views after setup returns, so the test waits for the floating
        // button before using the menu.
        waitFor(() -> activity.findViewById(R.id.fab) != null);
        // The same paths are served again, now with two items each, so only update-all can bring
        // the second items in.
        serve("/screens/a.xml", "application/rss+xml", rss("a", 2));
        serve("/screens/b.xml", "application/rss+xml", rss("b", 2));
        shadowOf(activity).clickMenuItem(R.id.action_update_all);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A progress dialog must be showing while the update runs; waiting for it to close marks
        // the end of the update.
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        waitFor(() -> !dialog.isShowing());
        List<Channel> feeds = Channel.loadAll(context);
        assertEquals(2, feeds.size());
        for (Channel feed : feeds) {
            assertEquals(2, feed.getItems(context).size());
            // The first item is name + "2", the one with the later pubDate, so items come back
            // newest first.
            assertEquals(feed.getTitle() + "2", feed.getItems(context).get(0).getTitle());
        }
    }

    @Test
    public void contentWithReadItemsHiddenCountsAndSkipsReadOnes() throws Exception {
        // With read items hidden, the counter and navigation count only unread items.
        AppPreferences.getInstance(context).setShowReadItems(false);
        // Item 2 (the plain item) becomes current and item 1 (the video) is stored as read before
        // the activity is built.
        FeedItem video = storeFeed(2).getItems(context).get(1);
        video.setRead(true);
        video.save(context);
        Activity activity = Robolectric.buildActivity(ContentActivity.class).setup().get();
        // no author: only the feed; the counter shows the other unread items
        assertEquals("in Screens Feed", text(activity, R.id.content_sub_title));
        // Of three items, the current one and the read video are left out, so one unread remains:
        // the gallery item.
        assertEquals("1 more unread", text(activity, R.id.item_counter));
        // The plain item has no gallery, video or sound, so all three buttons are hidden.
        for (int id : new int[] { R.id.content_view_gallery_button, R.id.content_view_video_button,
                R.id.content_view_sound_button }) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        // Next skips the read video at index 1 and lands on the gallery item at index 0.
        shadowOf(activity).clickMenuItem(R.id.action_content_next);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gallery entry", text(activity, R.id.content_title));
    }

    @Test
    public void contentLinkOpensAndWithoutAppLinkAndAbuseShowError() throws Exception {
        Activity activity = openItem(0);
        // Tapping the link area is expected to start an activity whose data is the item's link.
        activity.findViewById(R.id.clickable_layout).performClick();
        assertEquals("http://news.example/gallery", shadowOf(activity).getNextStartedActivity().getDataString());
        // From here no activity resolves any intent, so both the link tap and the abuse menu item
        // must show an error alert.
        shadowOf((Application) context).checkActivities(true);
        activity.findViewById(R.id.clickable_layout).performClick();
        AlertDialog linkError = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The link could not be opened.", shadowOf(linkError).getMessage().toString());
        shadowOf(activity).clickMenuItem(R.id.action_content_abuse);
        AlertDialog abuseError = ShadowAlertDialog.getLatestAlertDialog();
        // The abuse error must be a new dialog, not the link error dialog still being the latest
        // one.
        assertTrue(abuseError != linkError && abuseError.isShowing());
        assertEquals("The link could not be opened.", shadowOf(abuseError).getMessage().toString());
    }

    @Test
    public void slideshowBackPagesBackBeforeLeaving() throws Exception {
        storeFeed(0);
        // No intent is given: the slideshow works from the current item that storeFeed(0) set, the
        // gallery item.
        Activity slideshow = Robolectric.buildActivity(SlideshowActivity.class).setup().get();
        ViewPager pager = slideshow.findViewById(R.id.slideshow_pager);
        pager.setCurrentItem(1);
        // The first back press only moves the pager from page 1 to page 0 and keeps the activity
        // open; the second one finishes it.
        slideshow.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(slideshow.isFinishing());
        slideshow.onBackPressed();
        assertTrue(slideshow.isFinishing());
    }

    @Test
    public void updateAllWithoutDataConnectionShowsError() throws Exception {
        // The data-connection preference is turned off in the default shared preferences before
        // the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefs_usedataconn", false).commit();
        FeedsActivity activity = Robolectric.buildActivity(FeedsActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.fab) != null);
        shadowOf(activity).clickMenuItem(R.id.action_update_all);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without a data connection, update-all must show an alert titled "Update failed" instead
        // of the progress dialog.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Update failed", shadowOf((AlertDialog) dialog).getTitle().toString());
    }
}
