package com.pelvarel.utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A builder for one table definition. Columns, keys and persistence can change only until build()
 * or buildSql() finalizes it. Clear, create, drop and filterValues work only after that. Only
 * persistent schemas stay in the registry.
 */
class TableSchema
{
	public static final List<TableSchema> registry = new ArrayList<>();
    public final String tableName;

    private final List<Pair<String,String>> columns = new ArrayList<>();
    private final HashSet<String> columnNames = new HashSet<>();
    private final List<String> primaryKeys = new ArrayList<>();
    private boolean persistent = true;
    private boolean finalized = false;
    private String sql = null;

    @SuppressWarnings("unused")
    private TableSchema() // disallow default constructor
    {
        this.tableName = null;
    }

    /**
     * Create a TableSchema; add it to the static registry of database tables
     *
     * @param tableName to create in database
     */
    public TableSchema(String tableName)
    {
        this.tableName = tableName;
        // Constructing a schema registers it as a side effect, so createAll and dropAll include
        // it.
        registry.add(this);
    }

    /**
     * clearAll
     *
     * @param db to clear
     */
    public static void clearAll(SQLiteDatabase db, List<TableSchema> registry)
    {
        for (TableSchema table : registry)
        {
            table.clearTable(db);
        }
    }

    /**
     * createAll
     *
     * @param db to build default tables in
     */
    public static void createAll(SQLiteDatabase db, List<TableSchema> registry)
    {
        for(TableSchema table : registry)
        {
            table.createTable(db);
        }
    }

    /**
     * Drop all tables
     *
     * @param db to drop the persistent tables from
     */
    public static void dropAll(SQLiteDatabase db, List<TableSchema> registry)
    {
        for(TableSchema table : registry)
        {
            table.dropTable(db);
        }
    }

    /**
     * Build a ContentValues object which could be applied to this table.
     *
     * @param src initialization parameters
     *
     * @return the content
     */
    public ContentValues filterValues(ContentValues src)
    {
        if (!finalized)
        {
			throw new RuntimeException("cannot filter content values because table structure is not final");
        }
        ContentValues result = new ContentValues(src);
        // Iterates src rather than the copy, so removing keys from result during the loop is
        // allowed.
        for (String key : src.keySet())
        {
            if (!columnNames.contains(key))
            {
                result.remove(key);
            }
        }
        return result;
    }

    /**
     * mergeColumns
     *
     * @param src source of columns to append
     *
     * @return this for chaining
     */
    public TableSchema mergeColumns(TableSchema src)
    {
        if (finalized)
        {
            throw new RuntimeException("cannot append columns because table structure is final");
        }
        // Copies column definitions only. Primary keys of src are not merged, and duplicate names
        // are not checked.
        columns.addAll(src.columns);
        return this;
    }

    /**
     * addColumn
     *
     * @param name to add
     * @param sql defines the column
     *
     * @return this for chaining
     */
    public TableSchema addColumn(String name, String sql)
    {
        if (finalized)
        {
            throw new RuntimeException("cannot append column because table structure is final");
        }
        columns.add(new Pair<>(name, sql));
        return this;
    }

    /**
     * Set whether table will exist in database
     *
     * @param persistent setting
     *
     * @return this for chaining
     */
    public TableSchema setPersistent(boolean persistent)
    {
        // Setting the current value is a no-op, even after finalization. A real change moves the
        // schema out of the registry, and back in at the end, which changes its position in create
        // and drop order.
        if (this.persistent != persistent)
        {
            if (finalized)
            {
                throw new RuntimeException("cannot change table persistence because table structure is final");
            }
            this.persistent = persistent;
            registry.remove(this);
            if (this.persistent)
            {
                registry.add(this);
            }
        }
        return this;
    }

    /**
     * addPrimaryKey
     *
     * @param primaryKeys to append
     *
     * @return this for chaining
     */
    public TableSchema addPrimaryKey(String... primaryKeys)
    {
        if (finalized)
        {
            throw new RuntimeException("cannot append primary key because table structure is final");
        }
        for (String column : primaryKeys)
        {
            this.primaryKeys.add(column);
        }
        return this;
    }

    /**
     * Assemble the CREATE TABLE statement
     *
     * @return SQL string for this table
     */
    public String buildSql()
    {
        // Runs once. The first call freezes the schema and caches the statement, for example
        // "feeds(<columns>, PRIMARY KEY(_id))" for table feeds keyed on _id. Later calls return
        // the cached string.
        if (sql == null)
        {
            finalized = true;
            // stash column names
            for(Pair<String,String> column : columns)
            {
                columnNames.add(column.first);
            }
            // build create statement
            StringBuilder builder = new StringBuilder(tableName).append('(')
                    .append(PlaylistStore.joinColumns(columns));
            if (!primaryKeys.isEmpty())
            {
                builder.append(", PRIMARY KEY(")
                        .append(TextUtils.join(", ", primaryKeys))
                        .append(')');
            }
            sql = builder
                    .append(')')
                    .toString();
        }
        return sql;
    }

    /**
     * Clear table of all data
     * (ignored table if not persistent)
     *
     * @param db to populate with this table
     */
    public void clearTable(SQLiteDatabase db)
    {
        // Non-persistent tables are skipped without error here, and likewise in create and drop.
        if (!finalized)
        {
            throw new RuntimeException("cannot clear table because table structure is not final");
        }
        else if (persistent)
        {
            db.delete(tableName, null, null);
        }
    }

    /**
     * Finalize and return self
     *
     * @return this
     */
    public TableSchema build()
    {
        buildSql(); // finalizes table
        return this;
    }

    /**
     * createTable
     *
     * @param db to populate with this table
     */
    public void createTable(SQLiteDatabase db)
    {
        if (!finalized)
        {
            throw new RuntimeException("cannot create table because table structure is not final");
        }
        else if (persistent)
        {
            // No IF NOT EXISTS, so this fails on an existing table; onUpgrade drops the tables
            // before recreating them.
            db.execSQL(new StringBuilder("CREATE TABLE ").append(buildSql()).append(';').toString());
        }
    }

    /**
     * dropTable
     *
     * @param db to drop this table from
     */
    public void dropTable(SQLiteDatabase db)
    {
        if (!finalized)
        {
            throw new RuntimeException("cannot drop table because table structure is not final");
        }
        else if (persistent)
        {
            db.execSQL(new StringBuilder("DROP TABLE IF EXISTS ").append(tableName).toString());
        }
    }

    /**
     * toString
     *
     * @return tableName
     */
    @Override
    public String toString()
    {
        return tableName;
    }
}
