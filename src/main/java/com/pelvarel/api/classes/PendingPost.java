package com.pelvarel.api.classes;

import java.io.Serializable;

/**
 * One queued backend request (a row of PlaylistStore's pending-post table): the url, an optional
 * body, when it was stored and how many attempts were made. It travels as an intent extra keyed
 * by its class name.
 */
public class PendingPost implements Serializable
{
	private final long id;
	private final long timestamp;
	private final int attempts;
	private final String url;
	private final String data;

	public PendingPost(long id, long timestamp, int attempts, String url, String data)
	{
		this.id = id;
		this.timestamp = timestamp;
		this.attempts = attempts;
		this.url = url;
		this.data = data;
	}

	public long getId()
	{
		return id;
	}

	public long getCreatedTime()
	{
		return timestamp;
	}

	public long getTimestamp()
	{
		return getCreatedTime();
	}

	public int getAttempts()
	{
		return attempts;
	}

	public int getRetries()
	{
		return getAttempts();
	}

	public String getUrl()
	{
		return url;
	}

	/**
	 * The body as stored; null for a post without a body.
	 */
	public String getBody()
	{
		return data;
	}

	public String getEncodedData()
	{
		return getBody();
	}
}
