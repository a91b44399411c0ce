/*
 * Holds a phrase with its id and a count, plus a list of Podcast entries that starts empty and can
 * be replaced through setEntries or its alias setPodcasts.
 */
package com.pelvarel.api.classes;

import java.util.ArrayList;
import java.util.List;

public class Phrase
{
	private long		  id;
	private String		  phrase;
	private List<Podcast> entries;
	private int			  count;

	public Phrase(long id, String phrase, int count)
	{
		this.id = id;
		this.entries = new ArrayList<Podcast>();
		this.phrase = phrase;
		this.setCount(count);
	}

	public long getId()
	{
		return id;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public void setEntries(List<Podcast> entries)
	{
		// Stores the caller's list reference itself, so later changes to that list show through
		// getEntries.
		this.entries = entries;
	}

	public void setPodcasts(List<Podcast> podcasts)
	{
		setEntries(podcasts);
	}

	public String getPhrase()
	{
		return phrase;
	}

	public List<Podcast> getEntries()
	{
		return entries;
	}

	public int getCount()
	{
		return count;
	}

	@Override
	public String toString()
	{
		// The entries are left out of the text; only the id, the phrase and the count appear.
		StringBuilder b = new StringBuilder();
		b.append("{");
		b.append("id:").append(id).append(',');
		b.append("phrase:").append(this.phrase).append(',');
		b.append("count:").append(this.count);
		b.append("}");
		return b.toString();
	}
}
