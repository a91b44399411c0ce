/*
 * Opens the app's SQLite database on demand, keeps it open while callers hold references, and
 * closes it once idle. Each open posts an idle check to a private handler thread; the check waits
 * 7 seconds, then rechecks every second while the reference count is above zero, and closes the
 * database when it reaches zero. Callers hold the database through acquire/release, through
 * openReadable or openWritable followed by release, or by passing a task to enqueue, which runs it
 * on the handler thread between acquire and release. An upgrade drops every registered table and
 * recreates the schema.
 */
package com.pelvarel.utils;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.do$c;

import com.pelvarel.app.StitcherApp;
import com.pelvarel.api.classes.AppConfig;

import java.util.concurrent.TimeUnit;

class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Cached handle; set to null whenever closeDatabase runs, so the next open call reopens it
     * through the superclass.
     */
    private volatile SQLiteDatabase database = null;
    /**
     * Number of outstanding holds; acquire and release keep it between 0 and Integer.MAX_VALUE,
     * and isBusy reads it without the lock.
     */
    private volatile int refCount = 0;

    @SuppressWarnings("FieldCanBeLocal")
    private HandlerThread handlerThread = null;
    private Handler handler = null;
    /**
     * Delay after opening before the database is closed,
     * then rechecked at the poll interval while still held.
     */
    private final long idleTimeoutMs = TimeUnit.MILLISECONDS.convert(7, TimeUnit.SECONDS);
    private final long pollIntervalMs = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
    /**
     * Holds the helper's lock, so it cannot close the database while another thread is inside a
     * synchronized open, acquire or release.
     */
    private final Runnable idleCheck = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized(DatabaseHelper.this)
            {
                if (isBusy())
                {
                    getHandler().postDelayed(idleCheck, pollIntervalMs);
                }
                else
                {
                    closeDatabase();
                }
            }
        }
    };
    final PlaylistStore owner;

    private Handler getHandler()
    {
        synchronized (this)
        {
            // Created lazily and recreated after close() has quit the thread, so enqueue and idle
            // checks keep working after an explicit close.
            if (handlerThread == null || handler == null)
            {
                handlerThread = new HandlerThread(getClass().getName(), 4);
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }
            return handler;
        }
    }

    DatabaseHelper(PlaylistStore owner)
    {
        // Passes the app context, database name "stitcher", no cursor factory and schema version
        // 88; raising the version makes the next open run onUpgrade, which wipes all tables.
        super(StitcherApp.getAppContext(), "stitcher", null, /*databaseVersion*/ 88);
        this.owner = owner;
    }

    private SQLiteDatabase openDatabase()
    {
        synchronized (this)
        {
            // Reopens when the handle was never opened or has been closed;
            // super.getWritableDatabase may run onCreate or onUpgrade, and onOpen schedules the
            // idle check.
            if (database == null || !database.isOpen())
            {
                database = super.getWritableDatabase();
            }
            return database;
        }
    }

    private void closeDatabase()
    {
        synchronized (this)
        {
            // Close errors are swallowed so the finally block always clears the handle and removes
            // pending idle checks; the next onOpen then starts a fresh 7-second timer.
            try
            {
                if (database != null && database.isOpen())
                {
                    database.close();
                }
            }
            catch (IllegalStateException ignored) { }
            catch (NullPointerException ignored) { }
            finally
            {
                if (handler != null)
                {
                    handler.removeCallbacks(idleCheck);
                }
                database = null;
            }
        }
    }

    /**
     * Require database to stay open until release() is called.<br>
     * MUST be balanced with a call to release(),<br>
     * otherwise the database will never be closed
     * until the process is terminated
     */
    public void acquire()
    {
        synchronized (this)
        {
            // Saturates instead of overflowing, so the count never wraps to a negative value.
            if (refCount < Integer.MAX_VALUE)
            {
                refCount += 1;
            }
        }
    }

    /**
     * Run the task on the database thread,
     * holding the database open while it runs.
     *
     * @param task to run on the database thread
     */
    public void enqueue(final do$c task)
    {
        // A null task is dropped. The wrapper holds the database for the whole run and releases it
        // in finally, so a task that throws is logged and the count still returns to its earlier
        // value.
        if (task != null)
        {
            getHandler().post(new do$c("DB run()")
            {
                @Override
                public void run()
                {
                    if (AppConfig.debugLogging)
                    {
                        StitcherLogger.d(PlaylistStore.getTag(), "DB >>> " + task);
                        System.currentTimeMillis();
                    }
                    acquire();
                    try
                    {
                        try
                        {
                            task.run();
                        }
                        catch(Throwable e)
                        {
                            StitcherLogger.e(PlaylistStore.getTag(), task.toString(), e);
                        }
                    }
                    finally
                    {
                        release();
                    }
                }
            });
        }
    }

    /**
     * Undo prior call to acquire()
     */
    public void release()
    {
        synchronized (this)
        {
            // A release without a matching acquire is ignored rather than driving the count below
            // zero.
            if (refCount > 0)
            {
                refCount -= 1;
            }
        }
    }

    public boolean isBusy()
    {
        return refCount > 0;
    }

    /**
     * Reap the database now
     */
    public void close()
    {
        // Unlike the idle check, closes regardless of outstanding holds and also stops the handler
        // thread; a later open or enqueue starts a new one.
        synchronized (this)
        {
            closeDatabase();
            if (handlerThread != null)
            {
                handlerThread.quit();
                handlerThread = null;
                handler = null;
            }
        }
    }

    /**
     * Open with temporary hold required.
     *
     * @return writable database
     */
    public SQLiteDatabase openWritable()
    {
        synchronized (this)
        {
            // The database is held until the caller's matching release(); without it the idle
            // check keeps rescheduling and never closes.
            SQLiteDatabase result = getWritableDatabase();
            acquire();
            return result;
        }
    }

    /**
     * Open with temporary hold required.
     *
     * @return readable database
     */
    public SQLiteDatabase openReadable()
    {
        synchronized (this)
        {
            SQLiteDatabase result = getReadableDatabase();
            acquire();
            return result;
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            close();
        }
        catch(Throwable ignored) {}
        finally
        {
            super.finalize();
        }
    }

    /**
     * Get a readable database
     *
     * @return open database handle
     */
    @Override
    public SQLiteDatabase getReadableDatabase()
    {
        return openDatabase();
    }

    /**
     * Get a writable database;
     * reopens up to 8 times if not initially writable
     *
     * @return open database handle
     */
    @Override
    public SQLiteDatabase getWritableDatabase()
    {
        synchronized (this)
        {
            int tries = 8;
            // Each round opens and, if SQLite returned a read-only handle, closes it, waits 123 ms
            // and tries again: at most 8 retries, about 984 ms of sleeping. An interrupt ends the
            // loop early, and the final openDatabase returns whatever handle it gets, which may
            // still be read-only.
            while (openDatabase().isReadOnly() && tries > 0)
            {
                closeDatabase();
                try
                {
                    Thread.sleep(123);
                    --tries;
                }
                catch(InterruptedException e)
                {
                    break;
                }
            }
            return openDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        synchronized (this)
        {
            // Creates only the tables still in the registry; setPersistent(false) removes a table
            // from it.
            TableSchema.createAll(db, TableSchema.registry);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        // Runs on every real open; closeDatabase removes pending checks, so each open starts its
        // own timer.
        getHandler().postDelayed(idleCheck, idleTimeoutMs);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        synchronized (this)
        {
            // Drops the registered tables, then each name in PlaylistStore.tableNames with IF
            // EXISTS, so a name in both lists does no harm, before recreating the schema and
            // marking the store ready.
            TableSchema.dropAll(db, TableSchema.registry);
            for (String tablename : PlaylistStore.tableNames)
            {
                db.execSQL("DROP TABLE IF EXISTS " + tablename);
            }
            onCreate(db);
            PlaylistStore.markReady(owner, true);
        }
    }
}
