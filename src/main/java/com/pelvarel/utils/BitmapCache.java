/*
 * Holds decoded bitmaps for Volley's ImageLoader in one process-wide LRU cache keyed by URL, and
 * lazily builds a shared Volley request queue. Each singleton is created on first use under the
 * class lock. Entry sizes are counted in kilobytes to match the capacity that defaultCacheSize
 * gives.
 */
package com.pelvarel.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.pelvarel.app.StitcherApp;

public class BitmapCache
extends LruCache<String, Bitmap>
implements ImageLoader.ImageCache
{

	private static final String TAG = BitmapCache.class.getSimpleName();

	private static RequestQueue requestQueue = null;
	private static BitmapCache instance = null;


	public static RequestQueue getRequestQueue()
	{
		if(null == requestQueue)
		{
			synchronized(BitmapCache.class)
			{
				if(null == requestQueue)
				{
					requestQueue = Volley.newRequestQueue(StitcherApp.getAppContext());
				}
			}
		}

		return requestQueue;
	}

	public static BitmapCache getInstance()
	{
		if(null == instance)
		{
			synchronized(BitmapCache.class)
			{
				if(null == instance)
				{
					instance = new BitmapCache(defaultCacheSize());
				}
			}
		}

		return instance;
	}


	private BitmapCache(final int maxSize)
	{
		super(maxSize);
	}


	/**
	 * Get default cache size
	 * @return Default cache size in KB.
	 */
	private static int defaultCacheSize()
	{
		// The capacity is one eighth of the maximum heap in KB: with a 64 MB heap that is 65536 /
		// 8 = 8192 KB.
		final long MAX_MEMORY = Runtime.getRuntime().maxMemory() / 1024;
		return (int)MAX_MEMORY / 8;
	}


	protected int sizeInKb(final String key, final Bitmap data)
	{
		// Row bytes times height is the size of the pixel buffer; a 100 x 100 ARGB_8888 bitmap
		// uses 400 * 100 = 40000 bytes, which counts as 39 KB.
		return (data.getRowBytes() * data.getHeight()) / 1024;
	}


	public void clearCache()
	{
		try
		{
			synchronized(BitmapCache.class)
			{
				// This clears the request queue's cache and creates the queue if it does not exist
				// yet; the bitmaps in this LRU are kept.
				getRequestQueue().getCache().clear();
			}
		}
		catch(final Exception e)
		{
			StitcherLogger.e(TAG, e);
		}
	}


	// ImageCache implementation


	@Override
	public Bitmap getBitmap(final String url)
	{
		return get(url);
	}


	@Override
	public void putBitmap(final String url, final Bitmap bitmap)
	{
		put(url, bitmap);
	}


	// LruCache implementation


	@Override
	protected int sizeOf(final String key, final Bitmap data)
	{
		return sizeInKb(key, data);
	}
}
