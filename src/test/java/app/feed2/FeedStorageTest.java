/*
 * Checks how feeds are parsed and stored. Feeds are served locally from test resources, fetched
 * through FeedsManager.updateFeed and read back with Channel.loadAll, and whole records are
 * compared as joined strings, so one assertion covers many fields. serveFeed fills the ${a} and
 * ${c} placeholders relative to now, so item ages are known for the pruning and date checks.
 * describe and terms flatten items and categories for these comparisons. Other tests cover
 * FeedCalendar and FeedDateFormatter parsing, feed discovery and redirects, parser choice by the
 * first bytes, the minute refresh task run by hand, and upgrades from hand-built version 1 and 2
 * databases.
 */
package app.feed2;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import app.database.AttachmentDao;
import app.database.CategoryDao;
import app.database.DatabaseHelper;
import app.database.FeedCategoryDao;
import app.database.FeedContributorDao;
import app.database.FeedDao;
import app.database.GeneratorDao;
import app.database.ItemCategoryDao;
import app.database.ItemContributorDao;
import app.database.ItemDao;
import app.database.PendingUpdateDao;
import app.database.PersonDao;
import app.database.SourceDao;
import app.dortetor.FeedsManager;
import app.feed.FeedCalendar;
import app.feed.FeedDateFormatter;
import app.feed.FeedUrlFinder;
import app.feed.RedirectParser;
import app.feed.parse.AtomFeedParser;
import app.feed.parse.FeedParserRegistry;
import app.feed.parse.RSSFeedParser;
import testutil.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FeedStorageTest extends AppTest {
    /**
     * 86,400,000 milliseconds; the long literal keeps the product from overflowing int when it is
     * multiplied further.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    // whole seconds, as feeds and the database keep them
    private final long now = System.currentTimeMillis() / 1000 * 1000;

    /** Serves a storage feed with ${a} set to three days ago and ${c} to two days ago. */
    private String serveFeed(String path, String resource) {
        // The English locale keeps day and month names in the English form RSS dates use, whatever
        // the default locale is.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        // With "\\A" as the delimiter, next() returns the whole resource as one token.
        String body = new Scanner(getClass().getResourceAsStream("/feeds/" + resource), "UTF-8")
                .useDelimiter("\\A").next();
        // ${a} becomes now minus 259,200,000 ms and ${c} now minus 172,800,000 ms, both in the
        // same pattern with a numeric zone.
        return serve(path, "application/xml", body.replace("${a}", rfc822.format(new Date(now - 3 * DAY)))
                .replace("${c}", rfc822.format(new Date(now - 2 * DAY))));
    }

    /**
     * The feed starts with an empty title, so a title seen later can only have come from an
     * update; the no-parser test checks it stays "".
     */
    private Channel added(String url) {
        Channel feed = new Channel("", url, "");
        feed.save(context);
        return feed;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Categories Tech and Science give "[Tech, Science]", and no categories give "[]".
     */
    private static String terms(List<Category> categories) {
        List<String> terms = new ArrayList<>();
        for (Category category : categories) terms.add(category.getTerm());
        return terms.toString();
    }

    /**
     * Joins these fields with "|": id, title, description, author as "email/name" or null,
     * published and updated instants, the count of stored sources, and category terms. Then every
     * image, video and audio follows as "type url", in that order.
     */
    private String describe(FeedItem item) {
        Person author = item.getAuthor();
        StringBuilder s = new StringBuilder(item.getCustomId() + "|" + item.getTitle() + "|" + item.getDescription()
                + "|" + (author == null ? null : author.getEmail() + "/" + author.getName())
                + "|" + item.getPublished().toInstant() + "|" + item.getLastUpdated().toInstant()
                + "|sources " + Source.findByItem(item.getId(), context).size() + "|" + terms(item.getCategories()));
        List<Attachment> files = new ArrayList<>(item.getImages());
        files.addAll(item.getVideos());
        files.addAll(item.getAudios());
        for (Attachment file : files) s.append("|").append(file.getType()).append(" ").append(file.getUrl());
        return s.toString();
    }

    /**
     * Expected instants go through the same FeedCalendar parsing as stored ones, so they compare
     * equal whatever the default time zone.
     */
    private static Instant at(String date) {
        return new FeedCalendar(date).toInstant();
    }

    @Test
    public void updateFeedStoresRssAndAtomFeeds() throws Exception {
        FeedsManager manager = FeedsManager.getInstance(context);
        assertTrue(manager.updateFeed(added(serveFeed("/feeds/storage.xml", "storage-rss.xml")), true, context));
        assertTrue(manager.updateFeed(added(serveFile("/feeds/atom.xml", "application/atom+xml", "storage-atom.xml")),
                true, context));

        List<Channel> feeds = Channel.loadAll(context);
        assertEquals(2, feeds.size());
        // loadAll lists the Atom feed first, though it was added second.
        Channel atom = feeds.get(0);
        Channel rss = feeds.get(1);
        // webMaster, managingEditor, Atom author and contributor are parsed but not copied by update
        assertEquals("Storage RSS|RSS for storage|http://rss.example/logo.png|60|2024-01-03T08:00:00Z|[Tech, Science]",
                rss.getTitle() + "|" + rss.getDescription() + "|" + rss.getImage() + "|" + rss.getTtl() + "|"
                        + rss.getBuild().toInstant() + "|" + terms(rss.getCategories()));
        List<FeedItem> items = rss.getItems(context);
        assertEquals(2, items.size());
        // Both dates of this item equal the ${a} value. The RSS author has only an email, so the
        // name part reads null, and one source row was stored.
        assertEquals("rss-2|Second|Two|bob@rss.example/null|" + Instant.ofEpochMilli(now - 3 * DAY) + "|"
                + Instant.ofEpochMilli(now - 3 * DAY) + "|sources 1|[Beta]|image/jpeg http://rss.example/2.jpg",
                describe(items.get(0)));
        assertEquals("rss-1|First|One|ann@rss.example/null|2024-01-01T10:00:00Z|2024-01-01T10:00:00Z|sources 1"
                + "|[Alpha]|audio/mpeg http://rss.example/1.mp3", describe(items.get(1)));

        assertEquals("Storage Atom|Atom for storage|http://atom.example/logo.png|http://atom.example/icon.png|"
                + at("2024-02-03T10:00:00Z"), atom.getTitle() + "|" + atom.getDescription() + "|" + atom.getImage()
                + "|" + atom.getIcon() + "|" + atom.getBuild().toInstant());
        items = atom.getItems(context);
        assertEquals(2, items.size());
        // This Atom entry's updated date differs from its published one, and Atom entries store no
        // sources or categories here.
        assertEquals("atom-1|Entry one|Summary one|dee@atom.example/Dee|" + at("2024-02-01T10:00:00Z") + "|"
                + at("2024-02-02T10:00:00Z") + "|sources 0|[]|video/mp4 http://atom.example/1.mp4",
                describe(items.get(0)));
        // An entry without an author describes as null in the author field.
        assertEquals("atom-2|Entry two|Content two|null|" + at("2024-01-31T10:00:00Z") + "|"
                + at("2024-01-31T12:00:00Z") + "|sources 0|[]|image/png http://atom.example/2.png",
                describe(items.get(1)));
        // an entry's link without rel, or with rel alternate, is its page
        assertEquals("http://atom.example/1 http://atom.example/2", items.get(0).getLink() + " " + items.get(1).getLink());
    }

    @Test
    public void updateAddsNewItemsAndPrunesOldReadOnes() throws Exception {
        FeedsManager manager = FeedsManager.getInstance(context);
        manager.updateFeed(added(serveFeed("/feeds/storage.xml", "storage-rss.xml")), true, context);
        Channel feed = Channel.loadAll(context).get(0);
        // Marking every item read makes all of them subject to the read-item rule set below.
        feed.setAllRead(true, context);
        // read items older than one day go (rss-2 is three days old: kept by the default of 7)
        prefs().edit().putString("prefs_posts_strategy", "1").putString("prefs_unreadposts_strategy", "-1").commit();
        // the feed now has a new item rss-3 in the stored category Beta, still has rss-2 (retitled)
        // and dropped rss-1
        serveFeed("/feeds/storage.xml", "storage-rss-2.xml");
        assertTrue(manager.updateFeed(feed, true, context));

        List<String> items = new ArrayList<>();
        for (FeedItem item : Channel.loadAll(context).get(0).getItems(context)) {
            items.add(item.getCustomId() + terms(item.getCategories()) + (item.isRead() ? " read" : "")
                    + (item.isPruned() ? " pruned" : ""));
        }
        // The new rss-3 is unread and reuses the stored Beta category. rss-2 keeps its read state
        // and is marked pruned, and rss-1, absent from the feed and older than a day, is gone.
        assertEquals("[rss-3[Beta], rss-2[Beta] read pruned]", items.toString());
    }

    @Test
    public void feedItemsWithMissingFieldsCompareAndDate() {
        // Title and link are null and the description empty, so the accessors below must cope with
        // missing fields.
        FeedItem item = new FeedItem(null, null, "", null);
        FeedCalendar updated = new FeedCalendar("2024-01-02 10:00:00");
        item.setUpdated(updated);
        assertEquals(updated, item.getLastUpdated());
        // An item with null title and link doesn't equal one that has both.
        assertFalse(item.equals(new FeedItem("Title", "http://a.example/", "", null)));
        // Authors and contributors built with a null email don't match a lookup by email.
        item.setAuthor(new Person(null));
        item.addContributor(new Person(null));
        assertNull(item.findContributor("ann@a.example"));
        // only the host takes its ASCII form
        item.setLink("http://b\u00fccher.example/stra\u00dfe?q=\u00c4");
        // The host "bücher" becomes "xn--bcher-kva", while "straße" and "Ä" in the path and query
        // stay as they are.
        assertEquals("http://xn--bcher-kva.example/stra\u00dfe?q=\u00c4", item.getLink());
    }

    /**
     * With prefs_update_interval "0", three runs of the minute task update nothing and both titles
     * stay empty. After the interval is set to "2", one run still updates nothing, and by the
     * third run both feeds carry their titles.
     */
    @Test
    public void refreshTimerUpdatesAllFeedsOnceTheIntervalHasPassed() throws Exception {
        prefs().edit().putInt("prefs_categories_updated", 1).putString("prefs_update_interval", "0").commit();
        added(serveFeed("/feeds/storage.xml", "storage-rss.xml"));
        added(serveFile("/feeds/atom.xml", "application/atom+xml", "storage-atom.xml"));
        FeedsManager manager = FeedsManager.getInstance(context);
        manager.loadFeeds(context);
        // The executor is private, so reflection fetches it; peek takes the queued task without
        // removing it.
        Field field = FeedsManager.class.getDeclaredField("executor");
        field.setAccessible(true);
        // the minute task, run here instead of by the executor
        Runnable minute = ((ScheduledThreadPoolExecutor) field.get(manager)).getQueue().peek();

        for (int i = 0; i < 3; i++) minute.run();
        assertEquals("|", titles(manager));
        prefs().edit().putString("prefs_update_interval", "2").commit();
        minute.run();
        assertEquals("|", titles(manager));
        minute.run();
        minute.run();
        assertEquals("Storage Atom|Storage RSS", titles(manager));
    }

    /**
     * Feeds never updated have empty titles, so two of them give "|".
     */
    private static String titles(FeedsManager manager) {
        return manager.getFeeds().get(0).getTitle() + "|" + manager.getFeeds().get(1).getTitle();
    }

    @Test
    public void oldDatabasesUpgradeKeepingTheirRows() throws Exception {
        // Each pass builds a version 1 or 2 file by hand, then opens it through Channel.loadAll,
        // which must upgrade it without losing the feed or item rows.
        for (int version = 1; version <= 2; version++) {
            // The helper is closed before the file is deleted, so the next access opens the new
            // file instead of a handle it already holds.
            DatabaseHelper.getInstance(context).close();
            context.deleteDatabase("dortetor.db");
            File file = context.getDatabasePath("dortetor.db");
            file.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            // The tables come from the DAOs' own create statements, except that the item table
            // drops its pruned column; one feed row and one unread item row (read 0) are inserted.
            for (String sql : new String[] { CategoryDao.getCreateTableSql(), PersonDao.getCreateTableSql(),
                    GeneratorDao.getCreateTableSql(), AttachmentDao.getCreateTableSql(),
                    ItemDao.getCreateTableSql().replace("pruned INTEGER,", ""), ItemContributorDao.getCreateTableSql(),
                    ItemCategoryDao.getCreateTableSql(), SourceDao.getCreateTableSql(), FeedDao.getCreateTableSql(),
                    FeedCategoryDao.getCreateTableSql(), FeedContributorDao.getCreateTableSql(),
                    "INSERT INTO feed (title, link, subtitle, build, published, ttl) VALUES ('Old', 'http://old.example/', '', '', '', 0)",
                    "INSERT INTO item (custom_id, feed_id, title, link, description, author, updated, published, read)"
                            + " VALUES ('old-1', 1, 'Old item', 'http://old.example/1', '', -1, '', '2020-01-01 10:00:00', 0)" }) {
                old.execSQL(sql);
            }
            // pending_updates came with version 2
            if (version == 2) old.execSQL(PendingUpdateDao.getCreateTableSql());
            // setVersion writes SQLite's user_version, marking the file as version 1 or 2 for the
            // helper that opens it next.
            old.setVersion(version);
            old.close();

            List<Channel> feeds = Channel.loadAll(context);
            assertEquals("Old", feeds.get(0).getTitle());
            FeedItem item = feeds.get(0).getItems(context).get(0);
            // isPruned reads false for the old row, though its table had no pruned column before
            // opening.
            assertEquals("old-1 Old item false", item.getCustomId() + " " + item.getTitle() + " " + item.isPruned());
            // openCount is read by reflection before and after the two counts; equal values show
            // both released their cursors.
            Field open = DatabaseHelper.class.getDeclaredField("openCount");
            open.setAccessible(true);
            long held = open.getLong(DatabaseHelper.getInstance(context));
            // The only item has read 0, so the unread count and the count with true are both 1.
            assertEquals(1, feeds.get(0).countUnreadItems(context));
            assertEquals(1, feeds.get(0).countItems(context, true));
            // both counts release their cursor
            assertEquals(held, open.getLong(DatabaseHelper.getInstance(context)));
            // A row id above -1 shows the pending_updates table works after the upgrade; version 1
            // files never had it created by hand.
            assertTrue(new PendingUpdateDao(context).insert("http://old.example/", false) > -1);
        }
    }

    @Test
    public void feedCalendarParsesFeedDateFormats() throws Exception {
        // 10:00 UTC is the expected instant for every format below.
        Instant tenUtc = Instant.parse("2024-01-02T10:00:00Z");
        assertEquals(tenUtc, at("Tue, 2 Jan 2024 10:00:00 +0000"));
        // EST is five hours behind UTC, so 05:00 EST is 10:00 UTC; likewise 12:00 at +0200 below.
        assertEquals(tenUtc, at("Tue, 02 Jan 2024 05:00:00 EST"));
        assertEquals(tenUtc, at("2024-01-02T12:00:00+0200"));
        assertEquals(tenUtc, at("2024-01-02T12:00:00.123+0200"));
        // A date without a zone is read in the default zone, so formatting it locally gives back
        // the same text.
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals("2024-01-02 10:00:00", local.format(new FeedCalendar("2024-01-02 10:00:00").getTime()));
        // 'Z' dates are UTC whatever the default time zone, a fraction dropped
        assertEquals(tenUtc, at("2024-01-02T10:00:00.250Z"));
        TimeZone zone = TimeZone.getDefault();
        // The default zone is moved two hours ahead, so treating Z as local time would give 08:00
        // UTC instead of 10:00; finally restores it for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            assertEquals(tenUtc, new FeedDateFormatter().parseIso("2024-01-02T10:00:00Z").toInstant());
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(2024, new FeedCalendar("2024-01-02T10:00:00Z").get(FeedCalendar.YEAR));
        // what toString stores reads back the same
        FeedCalendar date = new FeedCalendar("Tue, 2 Jan 2024 10:00:00 +0000");
        assertEquals(tenUtc, at(date.toString()));
        // an unreadable date is the current time
        assertTrue(Math.abs(new FeedCalendar("soon").getTimeInMillis() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void feedUrlFinderAndRedirectParserReadServedPages() throws Exception {
        // The page's stylesheet link is skipped. The alternate RSS link is taken, with its
        // relative href resolved against the served page.
        serve("/blog/", "text/html", "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"/s.css\">"
                + "<link rel=\"alternate\" type=\"application/rss+xml\" href=\"/news/feed.xml\"></head></html>");
        assertEquals(url("/news/feed.xml"), new FeedUrlFinder().findFeedUrl(url("/blog/")));
        serve("/abs", "text/html", "<head><link rel='alternate' type='application/atom+xml' "
                + "href='http://Other.example/Atom.xml'></head>");
        // An absolute href comes back exactly as written, capitals included.
        assertEquals("http://Other.example/Atom.xml", new FeedUrlFinder().findFeedUrl(url("/abs")));
        serve("/late", "text/html", "<head></head><body><link rel=\"alternate\" type=\"application/rss+xml\" "
                + "href=\"/x.xml\"></body>");
        // A link inside the body isn't found, so the finder returns null.
        assertNull(new FeedUrlFinder().findFeedUrl(url("/late")));

        String target = serveFeed("/feeds/storage.xml", "storage-rss.xml");
        // The redirect document gives the feed's full address in newLocation.
        serve("/moved", "text/xml", "<redirect><newLocation>" + target + "</newLocation></redirect>");
        assertEquals(target, new RedirectParser().resolveRedirect(url("/moved")));
        serve("/old/moved", "text/xml", "<redirect><newLocation>/feeds/storage.xml</newLocation></redirect>");
        // A newLocation starting with "/" resolves against the server root, not against the /old/
        // directory.
        assertEquals(target, new RedirectParser().resolveRedirect(url("/old/moved")));
        // A document that isn't a redirect, here the feed itself, and a missing page both give
        // null.
        assertNull(new RedirectParser().resolveRedirect(target));
        assertNull(new RedirectParser().resolveRedirect(url("/missing")));
        // updating a moved feed follows the redirect and keeps the new address
        assertTrue(FeedsManager.getInstance(context).updateFeed(added(url("/moved")), true, context));
        Channel feed = Channel.loadAll(context).get(0);
        assertEquals(target + " Storage RSS", feed.getLink() + " " + feed.getTitle());
    }

    @Test
    public void feedThatNoParserMatchesIsNotStored() throws Exception {
        FeedParserRegistry registry = FeedParserRegistry.getInstance();
        // The parser is chosen from the start of the stream: an rss element selects RSSFeedParser,
        // a feed element AtomFeedParser.
        assertTrue(registry.findParser(stream("<?xml version=\"1.0\"?><rss version=\"2.0\">")) instanceof RSSFeedParser);
        assertTrue(registry.findParser(stream("<feed xmlns='http://www.w3.org/2005/Atom'>")) instanceof AtomFeedParser);
        // only the first 400 bytes are looked at
        char[] padding = new char[400];
        Arrays.fill(padding, ' ');
        // The 400 spaces after the declaration push the rss tag past the bytes examined, so no
        // parser is found.
        assertNull(registry.findParser(stream("<?xml version=\"1.0\"?>" + new String(padding) + "<rss>")));
        BufferedInputStream html = stream("<html><body>no feed</body></html>");
        assertNull(registry.findParser(html));
        // The first character is still readable after sniffing, so the stream was reset to its
        // start.
        assertEquals('<', html.read());

        Channel feed = added(serve("/page", "text/html", "<html><body>no feed</body></html>"));
        // The update reports false for a page no parser matches, and it stores neither items nor a
        // title.
        assertFalse(FeedsManager.getInstance(context).updateFeed(feed, true, context));
        feed = Channel.loadAll(context).get(0);
        assertEquals(0, feed.getItems(context).size());
        assertEquals("", feed.getTitle());
    }

    private static BufferedInputStream stream(String text) {
        // BufferedInputStream supports mark and reset, which the sniffing in findParser relies on
        // to hand back an unread stream.
        return new BufferedInputStream(new ByteArrayInputStream(text.getBytes()));
    }
}
