/*
 * Extends Station with playlist fields: item strings, a stored size, enabled, pinned, shuffled and
 * selected flags, and an offset, each set on its own.
 */
package com.pelvarel.api.classes;

import java.util.ArrayList;
import java.util.List;

public class Playlist extends Station
{
	private List<String> items = new ArrayList<>();
	/**
	 * Separate from items: addItem and setItems leave it unchanged.
	 */
	private int size = 0;

	private boolean enabled = true;
	private boolean pinned = false;
	private boolean shuffled = true;

	private int offset = 0;

	private boolean selected = false;

	public Playlist()
	{
		// The no-argument form fixes the id to 1.
		setId(1L);
	}

	public Playlist(long id, long queueId)
	{
		super(id, queueId);
	}

	public Playlist(long id, long queueId, String title)
	{
		super(id, queueId, title);
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void addItem(String item)
	{
		items.add(item);
	}

	public void setItems(List<String> items)
	{
		// Keeps the caller's list itself, so later addItem calls append to that list.
		this.items = items;
	}

	public void setShuffled(boolean shuffled)
	{
		this.shuffled = shuffled;
	}

	public boolean isShuffled()
	{
		return shuffled;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public int getSize()
	{
		return size;
	}

	public void setPinned(boolean pinned)
	{
		this.pinned = pinned;
	}

	public boolean isPinned()
	{
		return pinned;
	}
	public List<String> getItems()
	{
		return items;
	}

	public long getPlaylistId()
	{
		// The playlist id is the list id inherited from Station.
		return getListId();
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public boolean isSelected()
	{
		return selected;
	}
}
