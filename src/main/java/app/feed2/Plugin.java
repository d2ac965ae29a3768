/*
 * Plugin holds a name, version and URL and persists them through GeneratorDao. findById,
 * findByName and findByUrl each run a query and return the first plugin that readList builds, or
 * null. Setters mark the object dirty, and save inserts or updates only while it is dirty. delete
 * removes the row and clears the id but leaves dirty as it was.
 */
package app.feed2;

import android.content.Context;
import android.database.Cursor;

import app.database.DatabaseHelper;
import app.database.GeneratorDao;

import java.util.ArrayList;
import java.util.List;

public class Plugin {

    // Internal ID
    private Long id;

    // Version
    private String version;

    // Human name
    private String name = "";

    // URL
    private String url;

    // Dirty status
    private boolean dirty;

    public Plugin(String name)
    {
        this.name = name;
        dirty = true;
    }

    /**
     * An exception ends reading silently and returns the plugins built so far. The cursor is
     * released in finally in every case.
     */
    private static List<Plugin> readList(Cursor cursor, Context context)
    {
        List<Plugin> items = new ArrayList<>();
        try
        {
            if (cursor.getCount() > 0)
            {
                while (cursor.moveToNext()) {
                    Plugin plugin = new Plugin(cursor.getString(cursor.getColumnIndex("name")));
                    plugin.setVersion(cursor.getString(cursor.getColumnIndex("version")));
                    plugin.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                    plugin.setId(cursor.getLong(cursor.getColumnIndex("_ID")));
                    // Cleared after the setters, each of which set it.
                    plugin.setDirty(false);
                    items.add(plugin);
                }
            }
        }
        catch (Exception ex)
        {
            return items;
        }
        finally
        {
            DatabaseHelper.getInstance(context).releaseCursor(cursor);
        }

        return items;
    }

    /**
     * Returns the first matching row, or null when none matches or reading fails. findByName and
     * findByUrl behave the same way.
     */
    public static Plugin findById(Long id, Context context)
    {
        GeneratorDao dao = new GeneratorDao(context);
        Cursor cursor = dao.queryById(id);

        List<Plugin> items = readList(cursor, context);
        return items.size() > 0 ? items.get(0) : null;
    }

    public static Plugin findByName(String name, Context context)
    {
        GeneratorDao dao = new GeneratorDao(context);
        Cursor cursor = dao.queryByName(name);

        List<Plugin> items = readList(cursor, context);
        return items.size() > 0 ? items.get(0) : null;
    }

    public static Plugin findByUrl(String url, Context context) {
        GeneratorDao dao = new GeneratorDao(context);
        Cursor cursor = dao.queryByUrl(url);

        List<Plugin> items = readList(cursor, context);
        return items.size() > 0 ? items.get(0) : null;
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

    public void setName(String name) {
        this.name = name;
        dirty = true;
    }

    public void setUrl(String url) {
        this.url = url;
        dirty = true;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
        dirty = true;
    }

    /**
     * When insert returns a negative value, id stays null and dirty is still cleared. The plugin
     * is written again only after a setter marks it.
     */
    public void save(Context context)
    {
        if (dirty)
        {
            GeneratorDao generatorDao = new GeneratorDao(context);
            if ( id == null)
            {
                long id = generatorDao.insert(url, name, version);
                if ( id > -1 )
                {
                    this.id = id;
                }
            }
            else
            {
                generatorDao.update(this.id, url, name, version);
            }

            dirty = false;
        }
    }

    /**
     * dirty is not set here, so after deletion save does nothing until a setter marks the plugin
     * again. A plugin without an id is left untouched.
     */
    public void delete(Context context)
    {
        GeneratorDao generatorDao = new GeneratorDao(context);
        if (this.id != null)
        {
            generatorDao.delete(this.id);
            this.id = null;
        }
    }

    @Override
    public boolean equals(Object o)
    {
        // Only plugins with the same non-null id are equal. An unsaved plugin equals nothing, not
        // even itself.
        return id != null && (o instanceof Plugin) && id.equals(((Plugin) o).getId());
    }
}
