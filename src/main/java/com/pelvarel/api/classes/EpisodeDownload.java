package com.pelvarel.api.classes;

/**
 * A queued preload: the pending-request fields plus the episode, how many KB to fetch and whether
 * the fetch really goes out (ping).
 */
public class EpisodeDownload extends PendingPost
{
	private final long episodeId;
	private final int preloadSize;
	private final boolean ping;

	public EpisodeDownload(long id, long timestamp, int attempts, String url, String data, long episodeId, int preloadSize, boolean ping)
	{
		super(id, timestamp, attempts, url, data);
		this.episodeId = episodeId;
		this.preloadSize = preloadSize;
		this.ping = ping;
	}

	public long getEpisodeId()
	{
		return episodeId;
	}

	public int getPreloadSize()
	{
		return preloadSize;
	}

	public boolean shouldPing()
	{
		return ping;
	}
}
