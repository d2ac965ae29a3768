/*
 * Links feeds to person rows through the feeds_contributors join table, one row per pairing, in
 * the shared database from DatabaseHelper. insert and delete each borrow the connection and
 * release it around one statement. Both queries return live cursors and keep the connection
 * counted as open until the caller passes the cursor to releaseCursor. Nothing in the schema stops
 * the same pair from being stored twice, so callers can check first with queryByFeedAndPerson.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class FeedContributorDao {
    @SuppressWarnings("unused")
    private static final String TAG = FeedContributorDao.class.getSimpleName();

    public static String getCreateTableSql() {
        return "CREATE TABLE feeds_contributors ("
                + "_ID LONG PRIMARY KEY,"
                + "feed_id INTEGER NOT NULL,"
                + "person_id INTEGER NOT NULL,"
                + "FOREIGN KEY(feed_id) REFERENCES feed(_ID),"
                + "FOREIGN KEY(person_id) REFERENCES person(_ID)"
                + ");";
    }

    private DatabaseHelper dbHelper;

    public FeedContributorDao(Context context) {
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    private ContentValues buildValues(Long feedId, Long personId) {
        ContentValues values = new ContentValues();
        values.put("feed_id", feedId);
        values.put("person_id", personId);
        return values;
    }

    /**
     * Returns the new row id, or -1 when the insert fails, for example when a null id meets a NOT
     * NULL column.
     */
    public long insert(Long feedId, Long personId) {
        ContentValues values = buildValues(feedId, personId);
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        long rowId = db.insert("feeds_contributors", "feed_id", values);
        this.dbHelper.releaseDatabase(db);
        return rowId;
    }

    /**
     * Deletes every row for the pair, including repeats. true means at least one row was removed.
     */
    public boolean delete(Long feedId, Long personId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int rowsAffected = db.delete("feeds_contributors", "feed_id=? AND person_id=?",
                new String[]{feedId.toString(), personId.toString()});
        this.dbHelper.releaseDatabase(db);
        return rowsAffected > 0;
    }

    public Cursor queryByFeedAndPerson(Long feedId, Long personId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        return db.query("feeds_contributors", null, "feed_id=? AND person_id=?",
                new String[]{feedId.toString(), personId.toString()}, null, null, null);
    }

    /**
     * Lists all contributor links of one feed. feedId must be non-null.
     */
    public Cursor queryByFeed(Long feedId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        return db.query("feeds_contributors", null, "feed_id=?",
                new String[]{feedId.toString()}, null, null, null);
    }
}
