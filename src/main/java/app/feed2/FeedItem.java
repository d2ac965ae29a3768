/*
 * FeedItem holds one feed entry with its author, categories, contributors, sources and
 * attachments, and maps it to and from the database through the DAOs. Reading goes through
 * findByFeed, which hands an item cursor to readList. readList builds each item, loads its related
 * records and then clears the changed flag, because every setter and add method sets it. Each of
 * those methods also calls notifyChanged, so registered ItemListeners hear each change by property
 * name. save writes the item row only while changed is set, then saves and links the children
 * under the item's id. delete removes the children and links before the item row.
 */
package app.feed2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import app.database.DatabaseHelper;
import app.database.ItemCategoryDao;
import app.database.ItemContributorDao;
import app.database.ItemDao;
import app.feed.FeedCalendar;

import java.net.IDN;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Items are ordered through compareItems, and matched by the layered equals further down.
 */
public class FeedItem implements Comparable
{
    /**
     * Receives the property name passed by notifyChanged, such as "read", "link" or "categories",
     * once for each setter or successful add call.
     */
    public interface ItemListener
    {
        void onPropertyChanged(String property);
    }

    // Internal ID
    private Long id;
    /**
     * Id of the owning feed row, read from the feed_id column and written back with the item row
     * in save.
     */
    private Long feedId;

    /**
     * Identifier taken from the feed itself; equals compares it case-insensitively when either
     * item lacks an internal id.
     */
    private String customId;

    // Title
    private String title;

    // Link to the original item
    private String link;

    // Description
    private String description;

    // Main author
    private Person author;

    // Categories
    private List<Category> categories;

    // Last update
    private FeedCalendar updated;

    // Publish date
    private FeedCalendar published;

    // Read status
    private boolean read;

    // Pruned status
    private boolean pruned;

    // Changed status
    private boolean changed;

    // Sources
    private List<Source> sources;

    // Contributors
    private List<Person> contributors;

    // Attachments
    private List<Attachment> attachments;

    /**
     * The cast has no type check, so comparing with anything other than a FeedItem throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        FeedItem item = (FeedItem)o;
        return compareItems(item);
    }

    /**
     * Turns each row of an item cursor into a FeedItem and releases the cursor in finally, whether
     * the loop ends, returns early on an empty cursor or throws. An exception on any row is
     * logged, and the items built so far are returned, so a failure yields a partial list rather
     * than an error.
     */
    private static List<FeedItem> readList(Cursor cursor, Context context)
    {
        // Both link DAOs are created once and reused for every row.
        ItemCategoryDao itemCategoryDao = new ItemCategoryDao(context);
        ItemContributorDao itemContributorDao = new ItemContributorDao(context);

        List<FeedItem> items = new ArrayList<>();
        try
        {
            if (cursor.getCount() == 0)
            {
                return items;
            }

            while (cursor.moveToNext())
            {
                String published = cursor.getString(cursor.getColumnIndex("published"));
                String updated = cursor.getString(cursor.getColumnIndex("updated"));

                // A null or empty date string becomes a null calendar. This mirrors save, which
                // writes an absent date as an empty string.
                FeedItem item = new FeedItem(cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("link")), cursor.getString(cursor.getColumnIndex("description")), published != null && published.length() > 0 ? new FeedCalendar(published) : null);
                item.setId(cursor.getLong(cursor.getColumnIndex("_ID")));
                item.setCustomId(cursor.getString(cursor.getColumnIndex("custom_id")));
                item.setFeedId(cursor.getLong(cursor.getColumnIndex("feed_id")));
                item.setUpdated(updated != null && updated.length() > 0 ? new FeedCalendar(updated) : null);
                // read and pruned are stored as numbers, and any value above zero counts as true.
                item.setRead(cursor.getLong(cursor.getColumnIndex("read")) > 0);
                item.setPruned(cursor.getLong(cursor.getColumnIndex("pruned")) > 0);

                // If no person row matches the stored author id, findById returns null and the
                // author stays unset.
                Person author = Person.findById(cursor.getLong(cursor.getColumnIndex("author")), context);
                if (author != null) {
                    item.setAuthor(author);
                }

                // Sources and attachments are looked up by the id just set. addSource and
                // addAttachment stamp that same id onto each one.
                List<Source> sources = Source.findByItem(item.getId(), context);
                for (Source source : sources)
                {
                    item.addSource(source);
                }

                List<Attachment> attachments = Attachment.findByItemId(item.getId(), context);
                for (Attachment attachment : attachments)
                {
                    item.addAttachment(attachment);
                }

                // Categories come through the item-category link table. Link rows whose category
                // id has no matching category are skipped.
                Cursor cur = itemCategoryDao.queryByItem(item.getId());
                while (cur.moveToNext())
                {
                    Category category = Category.findById(cur.getLong(cur.getColumnIndex("category_id")), context);
                    if (category != null)
                    {
                        item.addCategory(category);
                    }
                }
                cur.close();

                cur = itemContributorDao.queryByItem(item.getId());
                while (cur.moveToNext())
                {
                    Person contributor = Person.findById(cur.getLong(cur.getColumnIndex("person_id")), context);
                    if (contributor != null)
                    {
                        item.addContributor(contributor);
                    }
                }
                cur.close();

                // Cleared last because the setters and add calls above all set it. A freshly read
                // item therefore counts as unchanged, and save will not rewrite its row.
                item.setChanged(false);

                items.add(item);
            }
        }
        catch (Exception ex)
        {
            Log.v("Item", "Exception catched", ex);
            return items;
        }
        finally
        {
            DatabaseHelper.getInstance(context).releaseCursor(cursor);
        }

        return items;
    }

    /**
     * unread is passed straight to ItemDao.queryByFeed. The list is empty when no rows match or
     * reading fails on the first row.
     */
    static List<FeedItem> findByFeed(Long feedId, boolean unread, Context context)
    {
        ItemDao itemDao = new ItemDao(context);
        Cursor cursor = itemDao.queryByFeed(feedId, unread);

        return readList(cursor, context);
    }

    /**
     * Like the other setters, it marks the item changed so the next save writes the row, then
     * notifies listeners with the property name.
     */
    public void setPruned(boolean pruned) {
        this.pruned = pruned;

        changed = true;
        notifyChanged("pruned");
    }

    public boolean isPruned() {
        return pruned;
    }

    /**
     * Unlike the other setters, it stores the given value instead of forcing true, so it is the
     * way to clear the flag. Listeners receive "changed".
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
        notifyChanged("changed");
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;

        changed = true;
        notifyChanged("read");
    }

    public Long getId() {
        return id;
    }

    /**
     * A non-null id makes save update this row instead of inserting a new one.
     */
    public void setId(Long id) {
        this.id = id;

        changed = true;
        notifyChanged("id");
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;

        changed = true;
        notifyChanged("customId");
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;

        changed = true;
        notifyChanged("feedId");
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;

        changed = true;
        notifyChanged("title");
    }

    public String getLink() {
        return link;
    }

    /**
     * IDN.toASCII converts the host's non-ASCII labels to their ASCII form. On failure, including a
     * null link or one without a host, the raw value is kept. The constructor stores link without
     * this conversion.
     */
    public void setLink(String link)
    {
        try
        {
            String host = Uri.parse(link).getHost();
            // Only the first occurrence of the host text is replaced. Pattern.quote makes
            // characters such as dots match literally, so the scheme and path stay as given while
            // the host takes its ASCII form.
            this.link = link.replaceFirst(Pattern.quote(host), IDN.toASCII(host));
        }
        catch (Exception ex)
        {
            this.link = link;
        }

        changed = true;
        notifyChanged("link");
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;

        changed = true;
        notifyChanged("description");
    }

    public Person getAuthor() {
        return author;
    }

    public void setAuthor(Person author) {
        this.author = author;

        changed = true;
        notifyChanged("author");
    }

    /**
     * Returns the list itself, so items added through it skip the duplicate check and do not mark
     * the item changed.
     */
    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Duplicates are found with contains, which relies on Category's equals. A category already
     * present is ignored without marking the item changed or notifying listeners.
     */
    public void addCategory(Category category) {
        if (!categories.contains(category))
        {
            categories.add(category);

            changed = true;
            notifyChanged("categories");
        }
    }

    /**
     * Person.equals matches only persons with the same non-null id. Two unsaved persons therefore
     * never count as duplicates, and both are added.
     */
    public void addContributor(Person contributor) {
        if (!contributors.contains(contributor))
        {
            contributors.add(contributor);

            changed = true;
            notifyChanged("contributors");
        }
    }

    /**
     * Returns the later of updated and published. When updated is null it returns published, which
     * may also be null, and when published is null it returns updated.
     */
    public FeedCalendar getLastUpdated() {
        // Example: if updated is later than published, updated is returned. If the two are equal,
        // published is returned, because compareTo is not above zero.
        return updated == null ?
                published :
                (published == null || updated.compareTo(published) > 0 ?
                        updated :
                        published);
    }

    public void setUpdated(FeedCalendar updated) {
        this.updated = updated;

        changed = true;
        notifyChanged("updated");
    }

    public FeedCalendar getPublished() {
        return published;
    }

    public void setPublished(FeedCalendar published) {
        this.published = published;

        changed = true;
        notifyChanged("published");
    }

    /**
     * Source.equals matches only by non-null id, so a source without an id is never treated as a
     * duplicate. The item's current id, which is null for an unsaved item, is stamped on the
     * source and set again in save.
     */
    public void addSource(Source source) {
        if (!sources.contains(source))
        {
            source.setItemId(id);
            sources.add(source);

            changed = true;
            notifyChanged("sources");
        }
    }

    /**
     * Keeps attachments whose type starts with "image/". getVideos and getAudios apply the same
     * test with "video/" and "audio/".
     */
    public List<Attachment> getImages()
    {
        List<Attachment> images = new ArrayList<>();
        for (Attachment attachment : attachments)
        {
            if (attachment.getType().startsWith("image/"))
            {
                images.add(attachment);
            }
        }

        return images;
    }

    public List<Attachment> getVideos()
    {
        List<Attachment> videos = new ArrayList<>();
        for (Attachment attachment : attachments)
        {
            if (attachment.getType().startsWith("video/"))
            {
                videos.add(attachment);
            }
        }

        return videos;
    }

    public List<Attachment> getAudios()
    {
        List<Attachment> audios = new ArrayList<>();
        for (Attachment attachment : attachments)
        {
            if (attachment.getType().startsWith("audio/"))
            {
                audios.add(attachment);
            }
        }

        return audios;
    }

    /**
     * Stamps the item's current id on a new attachment. save stamps it again before writing, once
     * the item has its own id.
     */
    public void addAttachment(Attachment attachment)
    {
        if (!attachments.contains(attachment))
        {
            attachment.setItemId(id);
            attachments.add(attachment);

            changed = true;
            notifyChanged("attachments");
        }
    }

    /**
     * changed starts true, so a new item is inserted on its first save. link is stored as given,
     * without the host conversion that setLink applies. All lists are created here, so the add
     * methods never meet a null list.
     */
    public FeedItem(String title, String link, String description, FeedCalendar published)
    {
        this.title = title;
        this.link = link;

        categories = new ArrayList<>();
        sources = new ArrayList<>();
        attachments = new ArrayList<>();
        contributors = new ArrayList<>();
        listeners = new ArrayList<>();

        changed = true;
        this.published = published;
        this.description = description;
    }

    /**
     * Listeners are kept in registration order and called in turn on the thread that changed the
     * property.
     */
    private List<ItemListener> listeners;

    /**
     * contains stops the same listener from being registered twice.
     */
    public void addListener(ItemListener listener)
    {
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    private void notifyChanged(String property)
    {
        for (ItemListener listener : listeners)
        {
            listener.onPropertyChanged(property);
        }
    }

    /**
     * Order matters here. The author is saved first so its id can go into the item row, and the
     * item row is written before the links so a new item has an id for them. Children are saved
     * even when the item itself is unchanged.
     */
    public void save(Context context)
    {
        ItemDao itemDao = new ItemDao(context);
        ItemCategoryDao itemCategoryDao = new ItemCategoryDao(context);
        ItemContributorDao itemContributorDao = new ItemContributorDao(context);

        DatabaseHelper connection = DatabaseHelper.getInstance(context);
        if (author != null)
        {
            author.save(context);
        }

        if (changed)
        {
            if (id == null)
            {
                // A missing author is written as -1 and a missing date as an empty string;
                // readList turns empty dates back into null. A negative result from insert leaves
                // id null.
                long itemId = itemDao.insert(feedId, customId, title, link, description, author != null
                                ? author.getId()
                                : -1, updated != null ? updated.toString() : "", published != null ? published.toString() : "",
                        read, pruned);
                if (itemId > -1)
                {
                    this.id = itemId;
                }
            }
            else
            {
                itemDao.update(id, feedId, customId, title, link, description, author != null
                                ? author.getId()
                                : -1, updated != null ? updated.toString() : "", published != null ? published.toString() : "",
                        read, pruned);
            }
        }

        for (Category category : categories)
        {
            // save writes only dirty categories, but every category is linked here, stored ones
            // included. The same applies to contributors below.
            category.save(context);

            // A link row is inserted only when none exists yet for this item and category pair, so
            // repeated saves do not duplicate it.
            Cursor cursor = itemCategoryDao.queryByItemAndCategory(id, category.getRowId());
            if (cursor.getCount() == 0)
            {
                itemCategoryDao.insert(id, category.getRowId());
            }
            connection.releaseCursor(cursor);
        }

        for (Person contributor : contributors)
        {
            contributor.save(context);

            Cursor cursor = itemContributorDao.queryByItemAndPerson(id, contributor.getId());
            if (cursor.getCount() == 0)
            {
                itemContributorDao.insert(id, contributor.getId());
            }
            connection.releaseCursor(cursor);
        }

        for (Attachment attachment : attachments)
        {
            // The item id is stamped again before saving, because the attachment may have been
            // added while the item still had no id.
            if (attachment.isDirty())
            {
                attachment.setItemId(id);
                attachment.save(context);
            }
        }

        for (Source source : sources)
        {
            if (source.isDirty())
            {
                source.setItemId(id);
                source.save(context);
            }
        }

        // Cleared only after all the children are written. If something throws partway, the flag
        // stays set and the next save rewrites the row.
        changed = false;
    }

    /**
     * Deletes the attachment, source and author records. When the item has an id, it then removes
     * each category and contributor link together with that category or person record, and finally
     * the item row. The category and contributor lists are emptied even when the item has no id.
     */
    public void delete(Context context)
    {
        ItemDao itemDao = new ItemDao(context);
        ItemCategoryDao itemCategoryDao = new ItemCategoryDao(context);
        ItemContributorDao itemContributorDao = new ItemContributorDao(context);
        for (Attachment attachment : attachments)
        {
            attachment.delete(context);
        }

        for (Source source : sources)
        {
            source.delete(context);
        }

        if (author != null)
        {
            author.delete(context);
        }

        if (id != null)
        {
            for (Category category : categories)
            {
                if (category.getRowId() != null)
                {
                    itemCategoryDao.delete(id, category.getRowId());
                }
                category.delete(context);
            }
        }
        categories.clear();

        if (id != null)
        {
            for (Person contributor : contributors)
            {
                itemContributorDao.delete(id, contributor.getId());
                contributor.delete(context);
            }
        }
        contributors.clear();

        if (id != null)
        {
            itemDao.delete(id);
            // Clearing id and setting changed means a later save inserts the item as a new row.
            id = null;

            changed = true;
        }
    }

    /**
     * Compares terms case-insensitively and returns the first match, or null. A null term matches
     * nothing, because equalsIgnoreCase(null) is false.
     */
    public Category findCategory(String term)
    {
        for (Category storedCategory : getCategories())
        {
            if (storedCategory.getTerm().equalsIgnoreCase(term))
            {
                return storedCategory;
            }
        }

        return null;
    }

    /**
     * Checks the author before the contributors, comparing emails case-insensitively. email must
     * not be null, since equalsIgnoreCase is called on it.
     */
    public Person findContributor(String email)
    {
        if (author != null && email.equalsIgnoreCase(author.getEmail()))
        {
            return author;
        }

        for (Person person : contributors)
        {
            if (email.equalsIgnoreCase(person.getEmail()))
            {
                return person;
            }
        }

        return null;
    }

    /**
     * Constant, because equals may match two items by id, by custom id or by title and link, so
     * equal items can differ in every field.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * Applies three tests in turn. If both items have ids, it compares the ids. Otherwise, if both
     * have custom ids, it compares those case-insensitively. Otherwise it compares title and link
     * case-insensitively, with null matching null. Example: a saved item and an unsaved parsed
     * copy with the same custom id are equal, because the id test is skipped when either id is
     * null.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean equals = false;
        if (o instanceof FeedItem)
        {
            FeedItem item = (FeedItem) o;

            if (id != null && item.getId() != null)
            {
                equals = id.equals(item.getId());
            }
            else
            if (getCustomId() != null && item.getCustomId() != null)
            {
                equals = getCustomId().equalsIgnoreCase(item.getCustomId());
            }
            else
            {
                equals = (getTitle() == null ? item.getTitle() == null : getTitle().equalsIgnoreCase(item.getTitle())) &&
                         (getLink() == null ? item.getLink() == null : getLink().equalsIgnoreCase(item.getLink()));
            }
        }
        return equals;
    }

    public int compareItems(FeedItem other)
    {
        return 0;
    }
}
