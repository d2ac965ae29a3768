/*
 * Person holds an email, name and URL for an item's author or contributors and persists them
 * through PersonDao. findById and findByEmail run a query and return the first person that
 * readList builds, or null. Every setter marks the object dirty, and save inserts or updates only
 * while it is dirty. delete removes the row and sets dirty again, so a later save inserts a fresh
 * row.
 */
package app.feed2;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.database.DatabaseHelper;
import app.database.PersonDao;

import java.util.ArrayList;
import java.util.List;

public class Person {

    // Internal ID
    private Long id;

    // Person email
    private String email;

    // Human name
    private String name;

    // Web site
    private String url;

    // Dirty status
    private boolean dirty;

    /**
     * An exception ends reading and returns the persons built so far. The cursor is released in
     * finally in every case.
     */
    private static List<Person> readList(Cursor cursor, Context context)
    {
        List<Person> items = new ArrayList<>();
        try
        {
            if (cursor.getCount() > 0)
            {
                while (cursor.moveToNext()) {
                    Person person = new Person(cursor.getString(cursor.getColumnIndex("email")));
                    person.setName(cursor.getString(cursor.getColumnIndex("name")));
                    person.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                    person.setId(cursor.getLong(cursor.getColumnIndex("_ID")));
                    // Cleared after all the setters, since each of them, including setId, set it.
                    person.setDirty(false);
                    items.add(person);
                }
            }
        }
        catch (Exception ex)
        {
            Log.v("Person", "Exception catched", ex);
            return items;
        }
        finally
        {
            DatabaseHelper.getInstance(context).releaseCursor(cursor);
        }

        return items;
    }

    /**
     * Returns the first matching row, or null when nothing matches or reading fails on the first
     * row.
     */
    public static Person findById(Long id, Context context)
    {
        PersonDao dao = new PersonDao(context);
        Cursor cursor = dao.queryPerson(id);

        List<Person> items = readList(cursor, context);
        return items.size() > 0 ? items.get(0) : null;
    }

    public static Person findByEmail(String email, Context context)
    {
        PersonDao dao = new PersonDao(context);
        Cursor cursor = dao.queryByEmail(email);

        List<Person> items = readList(cursor, context);
        return items.size() > 0 ? items.get(0) : null;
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

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        dirty = true;
    }

    public void setUrl(String url) {
        this.url = url;
        dirty = true;
    }

    public Person(String email)
    {
        this.email = email;
        dirty = true;
    }

    /**
     * When insert returns a negative value, id stays null but dirty is still cleared. The object
     * is then not written again until a setter marks it.
     */
    public void save(Context context)
    {
        if (dirty)
        {
            PersonDao personDao = new PersonDao(context);
            if ( id == null)
            {
                long id = personDao.insertPerson(this.email, this.name, this.url);
                if ( id > -1 )
                {
                    this.id = id;
                }
            }
            else
            {
                personDao.updatePerson(this.id, this.email, this.name, this.url);
            }

            dirty = false;
        }
    }

    /**
     * A person without an id is left untouched.
     */
    public void delete(Context context)
    {
        PersonDao personDao = new PersonDao(context);
        if ( id != null)
        {
            personDao.deletePerson(this.id);
            this.id = null;

            dirty = true;
        }
    }

    @Override
    public boolean equals(Object o)
    {
        // Only persons with the same non-null id are equal. An unsaved person equals nothing, not
        // even itself.
        return id != null && (o instanceof Person) && id.equals(((Person) o).getId());
    }
}
