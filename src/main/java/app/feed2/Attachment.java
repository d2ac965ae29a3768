/*
 * Attachment maps one stored attachment row, belonging to a feed item, to an object that tracks
 * unsaved changes with a dirty flag. findByItemId queries AttachmentDao and hands the cursor to
 * fromCursor, which builds the objects and releases the cursor. The constructor and every setter
 * mark the object dirty, and save writes only when dirty is set. A null rowId means the attachment
 * has no stored row, so save inserts it; otherwise save updates the existing row.
 */
package app.feed2;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.database.AttachmentDao;
import app.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class Attachment {

    // Database fields
    private Long rowId;

    private Long itemId;
    private String url;
    private int length;
    private String content;
    private String type;
    /**
     * True while the fields may differ from the stored row; the constructor, setters and delete
     * set it, while fromCursor and save clear it.
     */
    private boolean dirty;

    private static List<Attachment> fromCursor(Cursor cursor, Context context) {
        List<Attachment> returnArray = new ArrayList<>();
        // Any exception is logged and the attachments built so far are returned; the finally block
        // releases the cursor on every path, including the early return for an empty result.
        try {
            // Unwrap Cursor
            if (cursor.getCount() == 0) return returnArray;
            while (cursor.moveToNext()) {
                Attachment currentAttached = new Attachment(
                        cursor.getString(cursor.getColumnIndex("url")),
                        (int)cursor.getLong(cursor.getColumnIndex("length")),
                        cursor.getString(cursor.getColumnIndex("content")),
                        cursor.getString(cursor.getColumnIndex("type"))
                );
                currentAttached.setItemId(cursor.getLong(cursor.getColumnIndex("item_id")));
                currentAttached.setRowId(cursor.getLong(cursor.getColumnIndex("_ID")));
                // Must follow setItemId and setRowId, which set dirty to true, so freshly loaded
                // attachments are not rewritten by the next save.
                currentAttached.setDirty(false);
                returnArray.add(currentAttached);
            }
            /* Always close cursor */
        } catch (Exception e) {
            Log.v("Attachment", "Exception catched", e);
        } finally {
            DatabaseHelper.getInstance(context).releaseCursor(cursor);
        }
        return returnArray;
    }

    /**
     * @param itemId ID of FeedItem to get attachments for
     * @return List<Attachment> 0..n-item long List containing attachments
     */
    public static List<Attachment> findByItemId(Long itemId, Context context) {
        AttachmentDao db = new AttachmentDao(context);
        Cursor resultCursor = db.queryByItemId(itemId);
        return fromCursor(resultCursor, context);
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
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

    public String getUrl() {
        return url;
    }

    public String getType() { return type; }


    public void setItemId(Long itemId) {
        this.itemId = itemId;
        dirty = true;
    }

    /**
     * New, unsaved attachment
     * @param url attachment url
     * @param length attachment length
     * @param content attachment content
     * @param type attachment type
     */
    public Attachment(String url, int length, String content, String type) {
        this.url = url;
        this.length = length;
        this.type = type;
        this.content = content;
        this.dirty = true;
    }

    public void save(Context context) {
        if (!dirty) return;

        AttachmentDao db = new AttachmentDao(context);
        // The insert result replaces rowId only when it is not -1; for -1, rowId stays null while
        // dirty is still cleared below.
        if (rowId == null) {
            long id = db.insert(itemId, url, length, content, type);
            if (id > -1) {
                rowId = id;
            }
        }
        else {
            db.update(rowId, itemId, url, length, content, type);
        }
        dirty = false;
    }

    public void delete(Context context) {
        if (rowId == null) {
            return;
        }

        AttachmentDao db = new AttachmentDao(context);
        db.delete(rowId);
        // Clearing rowId and setting dirty means a later save inserts the attachment again as a
        // new row.
        rowId = null;
        dirty = true;
    }

    @Override
    public boolean equals(Object o) {
        // An attachment without a rowId equals nothing, not even itself; saved ones compare by
        // rowId alone.
        return rowId != null && o instanceof Attachment &&
                rowId.equals(((Attachment) o).getRowId());
    }
}
