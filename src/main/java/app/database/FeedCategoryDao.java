/*
 * Links feeds to categories through the feeds_categories join table, one row per pairing, in the
 * shared database from DatabaseHelper. insert and delete borrow the connection and release it
 * around a single statement. The two queries return live cursors and keep the connection counted
 * as open until the caller releases the cursor through releaseCursor. The table does not reject a
 * repeated pairing, so queryByFeedAndCategory is how a caller can see whether a link already
 * exists.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class FeedCategoryDao {
    @SuppressWarnings("unused")
    private static final String TAG = FeedCategoryDao.class.getSimpleName();

    public static String getCreateTableSql() {
        return "CREATE TABLE feeds_categories (" +
                "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "feed_id INTEGER NOT NULL," +
                "category_id INTEGER NOT NULL," +
                "FOREIGN KEY(feed_id) REFERENCES feed(_ID)," +
                "FOREIGN KEY(category_id) REFERENCES category(_ID)" +
                ");";
    }

    private DatabaseHelper dbHelper;

    public FeedCategoryDao(Context context) {
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    private ContentValues buildValues(Long feedId, Long categoryId) {
        ContentValues values = new ContentValues();
        values.put("feed_id", feedId);
        values.put("category_id", categoryId);
        return values;
    }

    /**
     * Returns the new row id, or -1 when the insert fails, for example when a null id breaks a NOT
     * NULL constraint.
     */
    public long insert(Long feedId, Long categoryId) {
        ContentValues values = buildValues(feedId, categoryId);
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        long rowId = db.insert("feeds_categories", "feed_id", values);
        this.dbHelper.releaseDatabase(db);
        return rowId;
    }

    /**
     * Removes every row for the pair, so repeated links all go at once. true means at least one
     * row was deleted.
     */
    public boolean delete(Long feedId, Long categoryId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int rowsAffected = db.delete("feeds_categories", "feed_id=? AND category_id=?",
                new String[]{feedId.toString(), categoryId.toString()});
        this.dbHelper.releaseDatabase(db);
        return rowsAffected > 0;
    }

    public Cursor queryByFeedAndCategory(Long feedId, Long categoryId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        return db.query("feeds_categories", null,
                "feed_id=? AND category_id=?", new String[]{feedId.toString(),
                        categoryId.toString()}, null, null, null);
    }

    /**
     * Lists every category link of one feed. feedId must be non-null.
     */
    public Cursor queryByFeed(Long feedId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        return db.query("feeds_categories", null, "feed_id=?", new String[]{feedId.toString()},
                null, null, null);
    }
}
