package app.feed2;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.graphics.Palette;

import app.dortetor.AppPreferences;
import app.database.DatabaseHelper;
import app.database.FeedCategoryDao;
import app.database.FeedContributorDao;
import app.database.FeedDao;
import app.database.ItemDao;
import app.feed.parse.FeedParser;
import app.feed.parse.FeedParserRegistry;
import app.feed.FeedCalendar;
import app.feed.ImageCache;
import app.feed.ImageCallback;
import app.feed.RedirectParser;
import app.feed.ResultCallback;
import app.feed.StreamFetcher;

import java.io.BufferedInputStream;
import java.net.IDN;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Global Channel Object, derived from a parsed channel
 * Represents this format in the database
 **/
public class Channel implements FeedItem.ItemListener {

    // Database ROW ID
    private Long rowId;

    // Mandatory fields
    private String title;
    private String link;
    private String subtitle;

    // Our own ID to reference a channel
    private String customId;

    // Optional fields
    private String copyright;
    private String docs;
    private String rating;
    private String guid;
    private String image;
    private String icon;
    private String language;

    // Date fields
    private FeedCalendar build;
    private FeedCalendar published;

    // Interval fields
    private Long ttl;
    private String skipDays;
    private String skipHours;

    // Lists
    private List<Person> persons;
    private Person webmaster;
    private Person author;
    private Plugin generator;
    private List<Category> categories;
    private List<FeedItem> items;
    private List<ChangeListener> listeners;
    private boolean dirty;
    private boolean loaded = false;

    private Palette palette = null;

    /**
     * Create a NEW Channel Item
     * @param title mandatory Title
     * @param link mandatory Link
     * @param subtitle mandatory subtitle
     */
    public Channel(String title, String link, String subtitle) {

        this.title = title;
        this.link = link;
        this.subtitle = subtitle;

        // Init optional fields
        this.ttl = 0L;
        this.copyright = "";
        this.language = "";
        persons = new ArrayList<>();
        categories = new ArrayList<>();
        listeners = new ArrayList<>();
        items = new ArrayList<>();
        skipDays = "";
        skipHours = "";
        guid = "";
        icon = "";
        image = "";
        this.dirty = true;
    }

    /**
     * Builds each channel, then resolves webmaster, author and generator by id. Categories and
     * contributors come through the link tables. Each link cursor is released before the next row.
     */
    private static List<Channel> fromCursor(Cursor cursor, Context context) {
        List<Channel> returnArray = new ArrayList<>();
        FeedCategoryDao feedCategoryDao = new FeedCategoryDao(context);
        FeedContributorDao feedContributorDao = new FeedContributorDao(context);
        Cursor resultCursor;
        try {
            // Unwrap Cursor
            if (cursor.getCount() == 0) return returnArray;
            while (cursor.moveToNext()) {
                Channel currentChannel = new Channel(
                        cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getString(cursor.getColumnIndex("link")),
                        cursor.getString(cursor.getColumnIndex("subtitle")));

                currentChannel.setRowId(cursor.getLong(cursor.getColumnIndex("_ID")));
                String buildStr = cursor.getString(cursor.getColumnIndex("build"));
                // An empty build string means no date, matching the "" that save writes for a null
                // build. The same holds for published below.
                currentChannel.setBuild(buildStr.length() > 0 ? new FeedCalendar(buildStr) : null);
                currentChannel.setCustomId(cursor.getString(cursor.getColumnIndex("custom_id")));
                currentChannel.setCopyright(cursor.getString(cursor.getColumnIndex("copyright")));
                currentChannel.setDocs(cursor.getString(cursor.getColumnIndex("docs")));
                currentChannel.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
                currentChannel.setImage(cursor.getString(cursor.getColumnIndex("image")));
                currentChannel.setLanguage(cursor.getString(cursor.getColumnIndex("language")));
                String publishedStr = cursor.getString(cursor.getColumnIndex("published"));
                currentChannel.setPublished(publishedStr.length() > 0 ? new FeedCalendar(publishedStr) : null);
                currentChannel.setSkipDays(cursor.getString(cursor.getColumnIndex("skip_days")));
                currentChannel.setSkipHours(cursor.getString(cursor.getColumnIndex("skip_hours")));
                currentChannel.setTtl(cursor.getLong(cursor.getColumnIndex("ttl")));
                currentChannel.setWebmaster(Person.findById(
                        cursor.getLong(cursor.getColumnIndex("webmaster")),
                        context));
                currentChannel.setAuthor(Person.findById(
                        cursor.getLong(cursor.getColumnIndex("author")),
                        context));

                currentChannel.setGenerator(Plugin.findById(
                        cursor.getLong(cursor.getColumnIndex("generator")),
                        context));

                // Categories
                resultCursor = feedCategoryDao.queryByFeed(currentChannel.getRowId());
                while (resultCursor.moveToNext()) {
                    currentChannel.addCategory(Category.findById(
                            resultCursor.getLong(resultCursor.getColumnIndex("category_id")),
                            context));
                }
                DatabaseHelper.getInstance(context).releaseCursor(resultCursor);

                // Contributors
                resultCursor = feedContributorDao.queryByFeed(currentChannel.getRowId());
                while (resultCursor.moveToNext()) {
                    currentChannel.addPerson(Person.findById(
                            resultCursor.getLong(resultCursor.getColumnIndex("person_id")),
                            context));
                }
                DatabaseHelper.getInstance(context).releaseCursor(resultCursor);

                // Every setter and add above marks the channel dirty, so the flag is cleared last.
                // Otherwise a freshly loaded channel would be written back on save.
                currentChannel.setDirty(false);
                returnArray.add(currentChannel);
            }

            // Always close cursor
        } catch (Exception e) {
            // Return what was read so far
        } finally {
            DatabaseHelper.getInstance(context).releaseCursor(cursor);
        }
        return returnArray;
    }

    public static List<Channel> loadAll(Context context) {
        FeedDao db = new FeedDao(context);
        Cursor resultCursor = db.queryOrdered(true);
        return fromCursor(resultCursor, context);
    }

    /**
     * Channel is empty when it has neither items nor a title, or no known update date
     * @return isEmpty boolean
     */
    public boolean isEmpty() {
        // True whenever getNextUpdate is null, even if items and a title exist. title must not be
        // null here.
        return ((items.size() == 0) && title.isEmpty()) || getNextUpdate() == null;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Check whether countUnreadItems finds no rows for this Channel
     * @param context Application Context
     * @return boolean
     */
    public boolean isUnsaved(Context context) {
        // countUnreadItems counts unread items only, so this is true for any channel with no unread
        // items, saved or not.
        return this.countUnreadItems(context) == 0;
    }

    /**
     * Set all FeedItems READ/UNREAD
     * @param read boolean
     * @param context Application Context
     */
    public void setAllRead(boolean read, Context context) {
        // Items already in memory change here. Once the channel has a row, every stored item of
        // the feed is also updated in one call.
        for (FeedItem feedItem : items) {
            feedItem.setRead(read);
        }
        if (rowId != null) {
            new ItemDao(context).setReadForFeed(rowId, read);
        }
        this.dirty = true;
    }

    public Long getRowId() {
        return rowId;
    }

    /**
     * Setter for Database rowId of object
     * @param rowId rowId in the database
     */
    public void setRowId(Long rowId) {
        this.rowId = rowId;
        dirty = true;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
        dirty = true;
    }

    /**
     * Setter docs
     * @param docs String docs
     */
    public void setDocs(String docs) {
        this.docs = docs;
        this.dirty = true;
    }


    public String getDocs() { return docs; }

    /**
     * Setter rating
     * @param rating String rating
     */
    public void setRating(String rating) {
        this.rating = rating;
        this.dirty = true;
    }

    /**
     * Getter guid
     * @return guid guid string
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Setter guid
     * @param guid The guid
     */
    public void setGuid(String guid) {
        this.guid = guid;
        this.dirty = true;
    }

    /**
     * Getter skipDays
     * @return skipDays skipDays string
     */
    public String getSkipDays() {
        return skipDays;
    }

    /**
     * Add a single SkipDay
     * @param skipDay Skip Day
     */
    public void addSkipDay(String skipDay) {
        // skipDays is a pipe-separated list built up as "Monday", then "Monday|Tuesday". The
        // presence test is a substring match, so with "Monday" stored, "Mon" is not added.
        if (!this.skipDays.contains(skipDay)) {
            if (this.skipDays.length() > 0) {
                this.skipDays += "|";
            }
            this.skipDays += skipDay;
            this.dirty = true;
        }
    }

    /**
     * Setter skipDays
     * @param skipDays The skipDays
     */
    public void setSkipDays(String skipDays) {
        this.skipDays = skipDays;
        this.dirty = true;
    }

    /**
     * Getter skipHours
     * @return skipHours skipHours string
     */
    public String getSkipHours() {
        return skipHours;
    }

    /**
     * Add a single SkipHour
     * @param skipHour Skip Hour
     */
    public void addSkipHour(String skipHour) {
        // Same substring test as skip days: with "12" stored, "1" and "2" count as present and are
        // not added.
        if (!this.skipHours.contains(skipHour)) {
            if (this.skipHours.length() > 0) {
                this.skipHours += "|";
            }
            this.skipHours += skipHour;
            this.dirty = true;
        }
    }

    /**
     * Setter skipHours
     * @param skipHours The skipHours
     */
    public void setSkipHours(String skipHours) {
        this.skipHours = skipHours;
        this.dirty = true;
    }

    /**
     * Getter ttl
     * @return ttl ttl If never set, 0
     */
    public Long getTtl() {
        return ttl;
    }

    /**
     * Setter for ttl
     * @param ttl the ttl
     */
    public void setTtl(Long ttl) {
        this.ttl = ttl;
        this.dirty = true;
    }

    /**
     * Getter title
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Setter Title
     * @param title Channel title
     */
    public void setTitle(String title) {
        this.title = title;
        this.dirty = true;
    }

    /**
     * Getter link
     * @return link
     */
    public String getLink() {
        return link;
    }

    /**
     * Setter Link
     * @param link Channel link
     */
    public void setLink(String link) {
        // Store the ASCII (IDN) form of the host where possible
        try {
            String host = Uri.parse(link).getHost();
            this.link = link.replaceFirst(Pattern.quote(host), IDN.toASCII(host));
        } catch (Exception e) {
            this.link = link;
        }
        this.dirty = true;
    }

    /**
     * Getter subtitle
     * @return subtitle
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Check for one of this categories
     * @param value string to check for
     * @return boolean
     */
    public boolean hasCategory(String value) {
        for (Category category : getCategories()) {
            if (category != null && category.getTerm().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Getter categories
     * @return List<Category> categories
     */
    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Setter copyright
     * @param copyright The copyright
     */
    public void setCopyright(String copyright) {
        this.copyright = copyright;
        this.dirty = true;
    }

    /**
     * Add a category
     * @param category Category
     */
    public void addCategory(Category category) {
        // Duplicates are found through Category.equals, which matches only saved categories with
        // the same rowId. Unsaved categories are never treated as duplicates.
        if (category != null && !this.categories.contains(category)) {
            this.categories.add(category);
            this.dirty = true;
        }
    }

    public String getCopyright() {
        return copyright;
    }

    /**
     * Setter image
     * @param image image
     */
    public void setImage(String image) {
        try {
            String host = Uri.parse(image).getHost();
            this.image = image.replaceFirst(Pattern.quote(host), IDN.toASCII(host));
        } catch (Exception ex) {
            this.image = image;
        }
        this.dirty = true;
    }

    /**
     * Getter generator
     * @return generator
     */
    public Plugin getGenerator() {
        return generator;
    }

    /**
     * Setter for icon
     * @param value String
     */
    public void setIcon(String value) {
        try {
            String host = Uri.parse(value).getHost();
            this.icon = value.replaceFirst(Pattern.quote(host), IDN.toASCII(host));
        } catch (Exception ex) {
            this.icon = value;
        }
        this.dirty = true;
    }

    /**
     * Getter image
     * @return image
     */
    public String getImage() {
        return image;
    }

    /**
     * Setter language
     * @param language The language
     */
    public void setLanguage(String language) {
        this.language = language;
        this.dirty = true;
    }

    /**
     * Getter icon
     * @return icon
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Setter description
     * @param subtitle subtitle
     */
    public void setDescription(String subtitle) {
        this.subtitle = subtitle;
        this.dirty = true;
    }

    /**
     * Getter language
     * @return language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Getter for build
     * @return build value
     */
    public FeedCalendar getBuild() {
        return build;
    }

    /**
     * Add notification listeners
     * @param listener ChangeListener
     */
    public void addListener(ChangeListener listener) {
        if (!this.listeners.contains(listener)) this.listeners.add(listener);
    }

    /**
     * Remove notification listeners
     * @param listener ChangeListener
     */
    public void removeListener(ChangeListener listener) {
        if (this.listeners.contains(listener)) this.listeners.remove(listener);
    }

    /**
     * Notify Listeners for channel changes
     * @param property property name
     */
    private void notifyListeners(String property) {
        // The list is iterated directly. A listener that adds or removes listeners from
        // onChannelChanged triggers ConcurrentModificationException.
        for (ChangeListener listener : this.listeners) {
            listener.onChannelChanged(property);
        }
    }

    /**
     * Setter generator
     * @param generator Plugin
     */
    public void setGenerator(Plugin generator) {
        this.generator = generator;
        this.dirty = true;
    }

    /**
     * Setter webmaster
     * @param webmaster Person
     */
    public void setWebmaster(Person webmaster) {
        this.webmaster = webmaster;
        this.dirty = true;
    }

    /**
     * Setter for Author
     * @param author Person
     */
    public void setAuthor(Person author) {
        this.author = author;
        this.dirty = true;
    }

    /**
     * Setter build
     * @param build FeedCalendar
     */
    public void setBuild(FeedCalendar build) {
        this.build = build;
        this.dirty = true;
    }

    /**
     * Retrieve published
     * @return published FeedCalendar
     */
    public FeedCalendar getPublished() {
        return published;
    }

    /**
     * Setter published
     * @param published FeedCalendar
     */
    public void setPublished(FeedCalendar published) {
        this.published = published;
        this.dirty = true;
    }

    /**
     * Return Date for next, expected Update
     * @return FeedCalendar
     */
    public FeedCalendar getNextUpdate() {
        // Newest of the first item's lastUpdated, build and published, or null when all three are
        // absent. Using only items.get(0) relies on addItem keeping the newest item first.
        // Example: item day 3, build day 1, published day 5 gives published.
        FeedCalendar latestItem = null;
        if (items.size() > 0) latestItem = items.get(0).getLastUpdated();
        if (latestItem == null || build != null && latestItem.compareTo(build) < 0) {
            latestItem = build;
        }
        if (latestItem == null || published != null && latestItem.compareTo(published) < 0) {
            latestItem = published;
        }
        return latestItem;
    }

    /**
     * @param context Application Context
     * @param unreadOnly boolean
     * @return int
     */
    public int countItems(Context context, boolean unreadOnly) {
        ItemDao db = new ItemDao(context);
        Cursor resultCursor = db.queryByFeed(this.getRowId(), unreadOnly);
        int count = resultCursor.getCount();
        DatabaseHelper.getInstance(context).releaseCursor(resultCursor);
        return count;
    }

    /**
     * Load the FeedItems of this Channel from the database, once
     * @param context Application Context
     */
    public void loadItems(Context context) {
        // Loads at most once per object. With no rowId nothing is loaded and loaded stays false,
        // so a call after the first save will load.
        if (this.loaded || getRowId() == null) return;
        List<FeedItem> loadedItems = FeedItem.findByFeed(getRowId(), true, context);
        for (FeedItem loadedItem : loadedItems) {
            this.addItem(loadedItem);
        }
        this.loaded = true;
    }

    public List<FeedItem> getItems(Context context) {
        if (!this.loaded) this.loadItems(context);
        return items;
    }

    /**
     * Find the previous unread item
     * @param currentPosition Current Position (unread!)
     * @return FeedItem (maybe null)
     */
    public FeedItem findPreviousUnread(int currentPosition) {
        // Scans backwards from the position before currentPosition. A start outside the list, such
        // as position 0, gives null.
        int searchIndex = currentPosition - 1;
        if (items.size() == 0 || items.size() <= searchIndex || searchIndex < 0) return null;

        while (searchIndex >= 0) {
            if (!items.get(searchIndex).isRead()) return items.get(searchIndex);
            searchIndex--;
        }
        return null;
    }

    /**
     * Return first UNREAD FeedItem
     * @return FeedItem (maybe null)
     */
    public FeedItem findFirstUnread() {
        // Starting at -1 makes the search begin at index 0.
        return findNextUnread(-1);
    }

    /**
     * Find the next unread item
     * @param currentPosition Current Position (unread!)
     * @return FeedItem (maybe null)
     */
    public FeedItem findNextUnread(int currentPosition) {
        // At the last index the search start equals size, so the result is null.
        int searchIndex = currentPosition + 1;
        if (items.size() == 0 || items.size() <= searchIndex || searchIndex < 0) return null;

        while (searchIndex < items.size()) {
            if (!items.get(searchIndex).isRead()) return items.get(searchIndex);
            searchIndex++;
        }
        return null;
    }

    /**
     * Add a FeedItem (sorted)
     * @param feedItem FeedItem
     */
    public void addItem(FeedItem feedItem) {
        // Keeps items ordered newest first. The new item goes before the first existing item whose
        // lastUpdated is not later than the new item's published. With existing lastUpdated days
        // 5, 3, 1 and a new published day 4, it lands at index 1. Every item already in the list
        // needs a non-null getLastUpdated.
        feedItem.setFeedId(this.rowId);
        feedItem.addListener(this);
        int pos = 0;
        while (items.size() > pos &&
            items.get(pos).getLastUpdated().compareTo(feedItem.getPublished()) > 0)
            pos++;
        items.add(pos, feedItem);
        this.dirty = true;
        this.notifyListeners("items");
    }

    public List<Person> getPersons() {
        return persons;
    }

    /**
     * Getter for subtitle
     * @return subtitle
     */
    public String getDescription() {
        return subtitle;
    }

    /**
     * Add a contributor
     * @param person Contributor
     */
    public void addPerson(Person person) {
        if (!this.persons.contains(person)) {
            this.persons.add(person);
            this.dirty = true;
        }
    }

    /**
     * Count unread Rows
     * @param context Application Context
     * @return int Count UNREAD rows
     */
    public int countUnreadItems(Context context) {
        ItemDao itemDao = new ItemDao(context);
        Cursor cursor = itemDao.queryUnreadByFeed(rowId);
        int count = cursor.getCount();
        DatabaseHelper.getInstance(context).releaseCursor(cursor);
        return count;
    }

    /**
     * Save this Channel together with its people, categories and items
     */
    public void save(Context context) {

        FeedDao db = new FeedDao(context);
        FeedCategoryDao feedCategoryDao = new FeedCategoryDao(context);
        FeedContributorDao feedContributorDao = new FeedContributorDao(context);

        // Referenced rows are saved first so that their ids exist before the feed row stores them.
        // Absent webmaster, author or generator are stored as -1.
        if (webmaster != null) webmaster.save(context);
        if (generator != null) generator.save(context);
        if (author != null) author.save(context);

        if (this.dirty) {
            if (rowId == null) {
                long id = db.insert(
                        customId, // Id
                        link,
                        title,
                        subtitle,
                        copyright,
                        generator == null ? Long.valueOf(-1L) : generator.getId(),
                        image,
                        icon,
                        language,
                        build == null ? "" : build.toString(),
                        published == null ? "" : published.toString(),
                        webmaster == null ? Long.valueOf(-1L) : webmaster.getId(),
                        author == null ? Long.valueOf(-1L) : author.getId(),
                        docs,
                        skipDays,
                        skipHours,
                        ttl
                );
                // rowId is kept only for a real insert id. A negative result leaves the channel
                // without a row.
                if (id > -1) {
                    rowId = id;
                }
            }
            else {
                db.update(
                        rowId,
                        customId, // Id
                        link,
                        title,
                        subtitle,
                        copyright,
                        generator == null ? Long.valueOf(-1L) : generator.getId(),
                        image,
                        icon,
                        language,
                        build == null ? "" : build.toString(),
                        published == null ? "" : published.toString(),
                        webmaster == null ? Long.valueOf(-1L) : webmaster.getId(),
                        author == null ? Long.valueOf(-1L) : author.getId(),
                        docs,
                        skipDays,
                        skipHours,
                        ttl
                );
            }
        }

        // Categories
        for (Category category : getCategories()) {
            category.save(context);
          Cursor cursor = feedCategoryDao.queryByFeedAndCategory(rowId, category.getRowId());
          if (cursor.getCount() == 0) {
            feedCategoryDao.insert(rowId, category.getRowId());
          }
          DatabaseHelper.getInstance(context).releaseCursor(cursor);
        }

        // Persons, ignore non-dirty
        for (Person person : getPersons()) {
            if (person.isDirty()) {
                person.save(context);
                Cursor cursor = feedContributorDao.queryByFeedAndPerson(rowId, person.getId());
                if (cursor.getCount() == 0) {
                  feedContributorDao.insert(rowId, person.getId());
                }
                DatabaseHelper.getInstance(context).releaseCursor(cursor);
            }
        }

        // Items
        for (FeedItem feedItem : getItems(context)) {
            feedItem.setFeedId(rowId);
            feedItem.save(context);
        }
        this.dirty = false;
    }

    /**
     * Delete this Channel together with its items, categories and people
     */
    public void delete(Context context) {
        // Items are removed first. Then each link row is removed before its category or person
        // row, and the generator and webmaster follow. rowId is cleared only when the feed row
        // delete reports success.
        FeedDao feedDao = new FeedDao(context);
        FeedCategoryDao feedCategoryDao = new FeedCategoryDao(context);
        FeedContributorDao feedContributorDao = new FeedContributorDao(context);

        // Items
        for (FeedItem feedItem : getItems(context)) {
            feedItem.delete(context);
        }

        // Categories
        for (Category category : getCategories()) {
            if (category != null && category.getRowId() != null) {
                feedCategoryDao.delete(rowId, category.getRowId());
                category.delete(context);
            }
        }
        this.categories.clear();

        // Persons
        for (Person person : getPersons()) {
            feedContributorDao.delete(rowId, person.getId());
            person.delete(context);
        }
        this.persons.clear();

        if (this.generator != null) this.generator.delete(context);
        if (this.webmaster != null) this.webmaster.delete(context);

        if (rowId != null && feedDao.delete(rowId)) {
            rowId = null;
        }
        this.dirty = true;
    }

    /**
     * Find a Category by query in Feed and all ITEMS
     * @param search Search string
     * @param context Application Context
     * @return Category (maybe null)
     */
    public Category findCategory(String search, Context context) {

        // Try to find self
        for (Category category : getCategories()) {
            if (category.getTerm().equalsIgnoreCase(search)) return category;
        }

        // Now search the items
        for (FeedItem feedItem : getItems(context)) {
            Category category = feedItem.findCategory(search);
            if (category != null) return category;
        }

        return null;
    }

    /**
     * Find a Contributor by query in Feed and all ITEMS
     * @param search Search string
     * @param context Application Context
     * @return Contributor (maybe null)
     */
    public Person findPerson(String search, Context context) {

        // Try to find self
        if (author != null && search.equalsIgnoreCase(author.getEmail())) return author;
        if (webmaster != null && search.equalsIgnoreCase(webmaster.getEmail())) return webmaster;
        for (Person person : getPersons()) {
            if (search.equalsIgnoreCase(person.getEmail())) return person;
        }

        // Now search the items
        for (FeedItem feedItem : getItems(context)) {
            Person person = feedItem.findContributor(search);
            if (person != null) return person;
        }

        return null;
    }

    /**
     * Update current Channel. This Function is responsible for updating the channel.
     * The channel is saved when new data was copied into it.
     * @param context Application Context
     * @param tryOnlineOnly passed on to the stream fetcher
     * @param force ignore loaded data
     * @return boolean whether the update succeeded
     */
    public boolean update(Context context, boolean tryOnlineOnly, boolean force) {

        FeedParser parser;
        BufferedInputStream inputStream;
        Channel tempChannel = null;

        // Load preferences
        long postsStrategy = AppPreferences.getInstance(context).getPostsStrategy();
        long unreadPostsStrategy = AppPreferences.getInstance(context).getUnreadPostsStrategy();

        // Detect Redirect
        RedirectParser redirectParser = new RedirectParser();
        String redirectUrl = redirectParser.resolveRedirect(this.link);
        if (redirectUrl != null) {
            this.link = redirectUrl;
            return update(context, tryOnlineOnly, force);
        }

        // Get an input stream to fetch from our cache or force-online
        inputStream = StreamFetcher.fetch(this.link, tryOnlineOnly);

        // Try to recognize the Feed Type
        parser = FeedParserRegistry.getInstance().findParser(inputStream);

        // Maybe convert backwards
        if (parser == null && getLink().startsWith("http://")) {

            this.link = this.link.replace("http://", "https://");
            return update(context, tryOnlineOnly, force);
        }
        else if (parser == null) {
            return false;
        }

        // Parse the channel
        tempChannel = parser.parse(inputStream, context);

        // Parsing failed
        if (tempChannel == null ) return false;

        // If both update times are known and equal, there is nothing to update
        if (! force && tempChannel.getNextUpdate() != null && getNextUpdate() != null &&
            tempChannel.getNextUpdate().toString().equalsIgnoreCase(getNextUpdate().toString()) )
        {
            return true;
        }

        // Start copy data from temp to this Channel
        this.setBuild(tempChannel.getBuild());
        this.setPublished(tempChannel.getPublished());
        this.setTitle(tempChannel.getTitle());
        this.setGenerator(tempChannel.getGenerator());
        this.setDescription(tempChannel.getDescription());
        this.setImage(tempChannel.getImage());
        this.setIcon(tempChannel.getIcon());
        this.setCopyright(tempChannel.getCopyright());
        this.setTtl(tempChannel.getTtl());
        this.setGuid(tempChannel.getGuid());
        this.setSkipDays(tempChannel.getSkipDays());
        this.setSkipHours(tempChannel.getSkipHours());
        this.setLanguage(tempChannel.getLanguage());
        this.setDocs(tempChannel.getDocs());
        // Stored items are loaded first so that the new-item check compares against the database,
        // not only against items already in memory.
        this.loadItems(context);

        // Add new items if available
        Set<FeedItem> existingItems = new HashSet<>(this.getItems(context));
        for (Object object : tempChannel.getItems(context).toArray()) {
            final FeedItem feedItem = (FeedItem) object;
            if (feedItem == null) continue;
            if (!existingItems.contains(feedItem)) this.addItem(feedItem);
        }

        // Store Category regardless!
        for (Category category : tempChannel.getCategories()) {
          if (! this.categories.contains(category)) this.categories.add(category);
        }

        // Remove items no longer in the feed, or mark kept ones as pruned, as the preferences allow
        for (Object feedItemObject : this.items.toArray()) {
            FeedItem feedItem = (FeedItem) feedItemObject;

            // Check preferences, do not delete items forever (READ)
            if (feedItem.isRead()) {
                if (postsStrategy == -1) continue;
                if (postsStrategy > 0 && feedItem.getLastUpdated().daysBetween(new FeedCalendar()) < postsStrategy) {
                  continue;
                }
            }

            // Check preferences, do not delete items forever (UNREAD)
            if (!feedItem.isRead()) {
              // Unread items: -1 keeps them forever, otherwise those younger than
              // unreadPostsStrategy days are kept. With 0 no unread item is kept by age, since
              // daysBetween is never below 0 for a past date.
              if (unreadPostsStrategy == -1) continue;
              if (feedItem.getLastUpdated().daysBetween(new FeedCalendar()) < unreadPostsStrategy) {
                continue;
              }
            }

            // An item past its age limit is deleted only when the parsed feed no longer contains
            // it. If the feed still has it, it stays and is marked pruned instead.
            if (!tempChannel.getItems(context).contains(feedItem)) {
                feedItem.delete(context);
                this.items.remove(feedItem);
            }
            else {
                if (! feedItem.isPruned()) feedItem.setPruned(true);
            }
        }

        // One save writes the copied fields, new categories and all items, including those just
        // marked pruned.
        this.save(context);
        return true;
    }

    /**
     * See if another object is equals to THIS
     * @param object Object
     * @return boolean
     */
    @Override
    public boolean equals(Object object) {
        // Equal only when both channels have the same non-null rowId. An unsaved channel equals
        // nothing, itself included.
        return (rowId != null && object instanceof Channel && rowId.equals(((Channel) object).getRowId()));
    }

    /**
     * Handle Items property change, refire
     * @param property Property name
     */
    @Override
    public void onPropertyChanged(String property) {
        // Any item property change is re-fired as "items", whatever its name.
        notifyListeners("items");
    }


    /**
     * The icon is preferred. The image is used when the icon is null or empty.
     */
    public void loadImage(ImageCallback imageCallback, Context context) {
      ImageCache cache = ImageCache.getInstance(context);
      cache.loadAsync(
          getIcon() == null || getIcon().length() == 0 ? getImage() : getIcon(),
          imageCallback
      );
    }

    /**
     * The palette is cached after the first generation. When the bitmap is null the callback is
     * not called. Calls made before generation finishes each load and generate again.
     */
    public void loadPalette(final ResultCallback callback, Context context) {
      if (this.palette == null) {
        final Channel channel = this;
        ImageCache cache = ImageCache.getInstance(context);
        cache.loadAsync(
            getIcon() == null || getIcon().length() == 0 ? getImage() : getIcon(),
            new ImageCallback() {
              @Override
              public void onLoaded(Bitmap bitmap) {
                if (bitmap != null) {
                  Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette result) {
                      channel.palette = result;
                      callback.onResult(channel.palette);
                    }
                  });
                }
              }
            });
      } else {
        callback.onResult(this.palette);
      }
    }


    /**
     * Notify Listeners on Property Changed in Channel attached Data Object.
     */
    public interface ChangeListener {
        /**
         * Notify Listeners on Property Changed
         * @param property Property Name
         */
        void onChannelChanged(String property);
    }
}
