package app.feed2;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.database.CategoryDao;
import app.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class Category {

    private Long rowId;
    private String term;
    private String label;
    private String scheme;
    private boolean dirty;

    /**
     * Parse a list of categories from a Database Cursor
     * @param cursor Database Cursor
     * @param context application context
     * @return 0..n-List of Category objects
     */
    private static List<Category> fromCursor(Cursor cursor, Context context) {
        List<Category> returnArray = new ArrayList<>();
        try {
            // Unwrap Cursor
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Category currentCategory = new Category(
                            cursor.getString(cursor.getColumnIndex("term")));

                    currentCategory.setLabel(cursor.getString(cursor.getColumnIndex("label")));
                    currentCategory.setScheme(cursor.getString(cursor.getColumnIndex("scheme")));
                    currentCategory.setRowId(cursor.getLong(cursor.getColumnIndex("_ID")));
                    // setLabel, setScheme and setRowId all mark the category dirty, so the flag is
                    // cleared last. Otherwise a freshly loaded category would be rewritten on
                    // save.
                    currentCategory.setDirty(false);
                    returnArray.add(currentCategory);
                }
            }
            /* Always close cursor */
        } catch (Exception e) {
            Log.v("Category", "Exception catched", e);
        } finally {
            DatabaseHelper.getInstance(context).releaseCursor(cursor);
        }
        return returnArray;
    }

    /**
     * Find a Category in the Database
     * @param id ID to search for
     * @param context application context
     * @return the first matching category, or null
     */
    public static Category findById(Long id, Context context) {
        CategoryDao db = new CategoryDao(context);
        Cursor resultCursor = db.queryById(id);
        List<Category> returnList = fromCursor(resultCursor, context);
        return returnList.size() > 0 ? returnList.get(0) : null;
    }

    /**
     * Find a Category in the Database
     * @param term term to search for
     * @param context application context
     * @return the first matching category, or null
     */
    public static Category findByTerm(String term, Context context) {
        CategoryDao db = new CategoryDao(context);
        Cursor resultCursor = db.queryByTerm(term);
        List<Category> returnList = fromCursor(resultCursor, context);
        return returnList.size() > 0 ? returnList.get(0) : null;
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
        this.dirty = true;
    }

    public void setLabel(String label) {
        this.label = label;
        this.dirty = true;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
        this.dirty = true;
    }

    public String getTerm() { return term; }

    /**
     * New category
     * @param term term
     */
    public Category(String term) {
        this.term = term;
        this.dirty = true;
    }

    /**
     * Skips clean categories. Without a rowId it inserts and keeps the id only when it is above
     * -1. dirty is cleared either way.
     */
    public void save(Context context) {
        if (!dirty) return;

        CategoryDao db = new CategoryDao(context);
        if (rowId == null) {
            long id = db.insert(term, label, scheme);
            if (id > -1) {
                rowId = id;
            }
        }
        else {
            db.update(rowId, term, label, scheme);
        }
        dirty = false;
    }

    /**
     * An unsaved category returns without touching the database. Afterwards rowId is null and
     * dirty is set, so save would insert it again.
     */
    public void delete(Context context) {
        CategoryDao db = new CategoryDao(context);
        if (rowId == null) {
            return;
        }

        db.delete(rowId);
        rowId = null;
        dirty = true;
    }

    @Override
    public boolean equals(Object o) {
        return rowId != null && o instanceof Category &&
                rowId.equals(((Category) o).getRowId());
    }
}
