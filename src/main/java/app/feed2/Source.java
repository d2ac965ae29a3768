/*
 * Source holds a title and URL tied to an item id and persists them through SourceDao. findByItem
 * reads all source rows for one item through readList, which clears the dirty flag that each
 * setter raises. FeedItem stamps the item id on a source when adding it and before saving it. save
 * inserts or updates only while dirty, and delete removes the row and sets dirty again.
 */
package app.feed2;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.database.DatabaseHelper;
import app.database.SourceDao;

import java.util.ArrayList;
import java.util.List;

public class Source {

    // Internal ID
    private Long id;

    // Item ID
    private Long itemId;

    // Human title
    private String title;

    // URL
    private String url;

    // Dirty status
    private boolean dirty;

    /**
     * An exception is logged, and the sources built so far are returned. The cursor is released in
     * finally on every path, including the early return for an empty cursor.
     */
    private static List<Source> readList(Cursor cursor, Context context)
    {
        List<Source> items = new ArrayList<>();
        try
        {
            if (cursor.getCount() == 0)
            {
                return items;
            }

            while (cursor.moveToNext())
            {
                Source source = new Source(cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("url")));
                source.setItemId(cursor.getLong(cursor.getColumnIndex("item_id")));
                source.setId(cursor.getLong(cursor.getColumnIndex("_ID")));
                // Cleared after setItemId and setId, both of which set it.
                source.setDirty(false);
                items.add(source);
            }
        }
        catch (Exception ex)
        {
            Log.v("Source", "Exception catched", ex);
            return items;
        }
        finally
        {
            DatabaseHelper.getInstance(context).releaseCursor(cursor);
        }

        return items;
    }

    public static List<Source> findByItem(Long itemId, Context context)
    {
        SourceDao sourceDao = new SourceDao(context);
        Cursor cursor = sourceDao.querySourcesByItemId(itemId);

        return readList(cursor, context);
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
        dirty = true;
    }

    /**
     * Sets dirty even when the value is unchanged. Because FeedItem.addSource calls this, a source
     * read by findByItem becomes dirty again when attached to its item, and the next FeedItem.save
     * rewrites it.
     */
    public void setItemId(Long itemId) {
        this.itemId = itemId;
        dirty = true;
    }

    public Source(String title, String url)
    {
        this.title = title;
        this.url = url;

        dirty = true;
    }

    /**
     * When insert returns a negative value, id stays null and dirty is still cleared, so the
     * source is not retried until marked again.
     */
    public void save(Context context)
    {
        if (dirty)
        {
            SourceDao sourceDao = new SourceDao(context);
            if ( id == null)
            {
                long id = sourceDao.insertSource(this.url, this.itemId, this.title);
                if ( id > -1 )
                {
                    this.id = id;
                }
            }
            else
            {
                sourceDao.updateSource(this.id, this.url, this.itemId, this.title);
            }

            dirty = false;
        }
    }

    /**
     * A source without an id is left untouched. After deletion, id is null and dirty is set, so
     * save would insert a new row.
     */
    public void delete(Context context)
    {
        SourceDao sourceDao = new SourceDao(context);
        if ( id != null)
        {
            sourceDao.deleteSource(this.id);
            this.id = null;

            dirty = true;
        }
    }

    @Override
    public boolean equals(Object o)
    {
        // Only sources with the same non-null id are equal. This is why FeedItem.addSource never
        // rejects a source that has no id.
        return id != null && (o instanceof Source) && id.equals(((Source) o).getId());
    }
}
