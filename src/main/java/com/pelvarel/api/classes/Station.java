/*
 * Models a station, or a list shown as one, identified by the pair of id and secondary id, which
 * equals and hashCode both use. Around that pair it keeps display text, flags, group ids that let
 * Category objects claim it, and a child list of Podcast objects that setChildren refills in
 * place. Two orderings are offered: NAME_COMPARATOR sorts by raw name, while compareTo goes
 * through compareByTitle, which ignores case, puts empty names first and breaks ties on the ids.
 * Many short methods are second names for the same fields, so setStationLid, getListId and
 * getSecondaryId all touch one value.
 */
package com.pelvarel.api.classes;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Station
implements Comparable
{
	private static final String		  TAG	   = Station.class.getSimpleName();

	/**
	 * Case-sensitive; a null station or a null name counts as "", so nulls sort with empty names
	 * instead of throwing.
	 */
	public static final Comparator<Station>	  NAME_COMPARATOR	 = new Comparator<Station>()
																										 {

																											 @Override
																											 public int compare(Station lhs, Station rhs)
																											 {
																												 String l = "";
																												 String r = "";

																												 if (lhs != null
																														 && lhs.getName() != null)
																												 {
																													 l = lhs.getName();
																												 }

																												 if (rhs != null
																														 && rhs.getName() != null)
																												 {
																													 r = rhs.getName();
																												 }

																												 return l.compareTo(r);
																											 }
																										 };

	protected long					  id	   = 2;
	protected long					  secondaryId			   = 0;
	protected String				  name					   = "";
	protected String									 description  = "";
	protected String									  keywords	   = "";
	protected boolean				  explicit	   = false;
	protected String				  imageUrl	   = "";
	protected boolean				  available	   = false;
	protected String				  url		   = null;
	/**
	 * Never empty through the setters: null or empty input leaves {0}, and an unparsable piece
	 * leaves a 0 in its slot.
	 */
	protected long[]								 groupIds	  = new long[] { 0 };
	protected boolean				  cached	   = false;
	protected String				  tags		   = "";
	protected boolean				  favorite	   = false;
	/**
	 * Final so that callers holding the list from getChildren keep seeing the same list after
	 * setChildren refills it.
	 */
	protected final List<Podcast>	  children	   = new ArrayList<Podcast>();

	protected int					  position	   = 0;

	protected String				  banner	   = "";
	// comma-separated spoken names of the station
	protected String				  synonyms	   = "";
	protected boolean				  sponsored	   = false;
	protected boolean				  episodeStation = false;
	// set when the station's list is kept for offline listening
	protected boolean				  availableOffline = false;
	protected int					  syncId	   = 0;

	public Station()
	{

	}

	public Station(long id, long secondaryId)
	{
		this.setId(id);
		this.setSecondaryId(secondaryId);
	}

	public Station(long id, long secondaryId, String _name)
	{
		this.setId(id);
		this.setSecondaryId(secondaryId);
		this.setName(_name);
	}

	/**
	 * Order: a null argument sorts first (this returns 1), an empty name sorts before a non-empty
	 * one, then names compare ignoring case, and equal names fall back to id and then secondary
	 * id. For example "abc" with id 5 comes after "ABC" with id 4.
	 */
	public int compareByTitle(Station compareStation)
	{
		int compareResult = 0;

		if (compareStation != null)
		{
			boolean o1h = TextUtils.isEmpty(this.name);
			boolean o2h = TextUtils.isEmpty(compareStation.name);

			if (o1h && !o2h)
			{
				return -1;
			}
			else if (!o1h && o2h)
			{
				return 1;
			}

			compareResult = this.name.compareToIgnoreCase(compareStation.name);
			if (compareResult == 0)
			{
				if (this.id < compareStation.id)
				{
					return -1;
				}
				else if (this.id > compareStation.id)
				{
					return 1;
				}
				else
				{
					if (this.secondaryId < compareStation.secondaryId)
					{
						return -1;
					}
					else if (this.secondaryId > compareStation.secondaryId)
					{
						return 1;
					}
				}
			}
		}
		else
		{
			compareResult = 1;
		}

		return compareResult;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public void setGroupIds(long[] groupIds)
	{
		long[] ids = groupIds;
		// A null or zero-length array is replaced by {0}, so getGroupIds has at least one element
		// for loops such as Category.addMatchingStations; any other array is stored by reference.
		if (ids == null || ids.length <= 0)
		{
			ids = new long[] { 0 };
		}

		this.groupIds = ids;
	}

	public void setSecondaryId(long secondaryId)
	{
		this.secondaryId = secondaryId;
	}

	public void parseGroupIds(String strGroupIds)
	{

		String[] arr = new String[0];
		if (!TextUtils.isEmpty(strGroupIds))
		{
			// split drops trailing empty pieces, so "4,5," gives two ids and ",," gives none,
			// which then becomes {0}; a leading comma still yields a piece, so ",4" gives {0, 4}.
			arr = strGroupIds.split("\\,");
		}

		if (arr.length == 0)
		{
			this.groupIds = new long[] { 0 };
		}
		else
		{
			long[] groupids = new long[arr.length];
			for (int i = 0; i < arr.length; i++)
			{
				try
				{
					// Long.parseLong does not trim, so " 5" or "x" fail here and store 0 in that
					// slot; "4,x,7" gives {4, 0, 7}.
					groupids[i] = Long.parseLong(arr[i]);
				}
				catch (NumberFormatException e)
				{
					groupids[i] = 0;
				}
			}

			this.groupIds = groupids;
		}
	}

	public void setChildren(List<Podcast> children)
	{
		// Skipping when given the same list matters: clear() would otherwise empty the source
		// before addAll copies it.
		if (this.children != children)
		{
			this.children.clear();
			this.children.addAll(children);
		}
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public void setKeywords(String keywords)
	{
		// Null keeps the previous keywords rather than clearing them; setDescription behaves the
		// same, while setName maps null to "".
		if (keywords != null)
		{
			this.keywords = keywords;
		}
	}

	@Override
	public int compareTo(Object another)
	{
		// Casts without checking, so comparing with a non-Station throws ClassCastException.
		return this.compareByTitle((Station) another);
	}

	public void setName(String _name)
	{
		if (_name == null)
		{
			_name = "";
		}
		this.name = _name;
	}

	public void setExplicit(boolean _explicit)
	{
		this.explicit = _explicit;
	}

	public void setTags(String _tags)
	{
		this.tags = _tags;
	}

	public void setAvailable(boolean _available)
	{
		this.available = _available;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}

		// instanceof lets a subclass equal a plain Station with the same ids, unlike
		// Category.equals.
		if (o instanceof Station)
		{
			Station s = (Station) o;
			if (this.id == s.getId() && this.secondaryId == s.getSecondaryId())
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		int result = (int) (this.id ^ (this.id >>> 32));
		// Combines both ids with the usual 31 multiplier so that stations which equal each other
		// hash alike.
		result = 31 * result + (int) (this.secondaryId ^ (this.secondaryId >>> 32));
		return result;
	}

	public void setDescription(String description)
	{
		if (description != null)
		{
			this.description = description;
		}
	}

	public void setCached(boolean _cached)
	{
		this.cached = _cached;
	}

	public long[] getGroupIds()
	{
		return this.groupIds;
	}

	public void setImageUrl(String _image)
	{
		this.imageUrl = _image;
	}

	public void setFavorite(boolean favorite)
	{
		this.favorite = favorite;
	}

	public boolean isFavorite()
	{
		return this.favorite;
	}

	public long getId()
	{
		return id;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public long getSecondaryId()
	{
		return this.secondaryId;
	}

	public boolean isSpecial()
	{
		return (this.id == 3) ? true : false;
	}

	public String getKeywords()
	{
		return keywords;
	}

	public boolean isExplicit()
	{
		return explicit;
	}

	public String getName()
	{
		return name;
	}

	public String getTags()
	{
		return this.tags;
	}

	public List<String> getTagList()
	{
		List<String> tagList = new ArrayList<String>();

		if (!TextUtils.isEmpty(this.tags))
		{
			// Unlike getAliases, blank pieces between commas are kept after trimming, so "a,,b"
			// gives three entries.
			String[] tagsArr = this.tags.split(",");
			for (String tag : Arrays.asList(tagsArr))
			{
				tagList.add(tag.trim());
			}
		}

		return tagList;
	}

	public String getDescription()
	{
		return description;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public boolean isAvailable()
	{
		return available;
	}

	public String getUrl()
	{
		return url;
	}

	public boolean isCached()
	{
		return cached;
	}

	public List<Podcast> getChildren()
	{
		return this.children;
	}

	public int getPosition()
	{
		return this.position;
	}

	// Names used by the cursors, the loaders and the car protocols.

	public void setStationId(long stationId)
	{
		setId(stationId);
	}

	public long getStationId()
	{
		return getId();
	}

	public void setStationLid(long stationLid)
	{
		setSecondaryId(stationLid);
	}

	public long getListId()
	{
		return getSecondaryId();
	}

	/**
	 * The list id when there is one, else the station id.
	 */
	public long getEffectiveId()
	{
		// Secondary id 0 with id 5 gives 5; secondary id 9 gives 9 whatever the id.
		return (this.secondaryId != 0) ? this.secondaryId : this.id;
	}

	public String getTitle()
	{
		return getName();
	}

	public String getListName()
	{
		return getName();
	}

	/**
	 * The station id doubles as the list type: 1 favorites, 3 primary, 13 listen later, ...
	 */
	public long getListType()
	{
		return getId();
	}

	public void setThumbnail(String thumbnail)
	{
		setImageUrl(thumbnail);
	}

	public void setBanner(String banner)
	{
		this.banner = banner;
	}

	public String getBanner()
	{
		return this.banner;
	}

	public void setSynonyms(String synonyms)
	{
		this.synonyms = synonyms;
	}

	public String getSynonyms()
	{
		return this.synonyms;
	}

	/**
	 * The synonyms split on commas and trimmed; empty entries are dropped.
	 */
	public List<String> getAliases()
	{
		List<String> aliases = new ArrayList<String>();
		if (!TextUtils.isEmpty(this.synonyms))
		{
			// For " a, ,b," the result is "a" and "b": the blank middle entry is dropped, and
			// split removes the trailing one.
			for (String alias : this.synonyms.split(","))
			{
				if (!TextUtils.isEmpty(alias.trim()))
				{
					aliases.add(alias.trim());
				}
			}
		}
		return aliases;
	}

	public List<String> getLabels()
	{
		return getAliases();
	}

	public void setSponsored(boolean sponsored)
	{
		this.sponsored = sponsored;
	}

	public boolean isSponsored()
	{
		return this.sponsored;
	}

	public void setEpisodeStation(boolean episodeStation)
	{
		this.episodeStation = episodeStation;
	}

	public boolean isEpisodeStation()
	{
		return this.episodeStation;
	}

	public void setAvailableOffline(boolean availableOffline)
	{
		this.availableOffline = availableOffline;
	}

	public boolean isAvailableOffline()
	{
		return this.availableOffline;
	}

	public boolean shouldCache()
	{
		// Caching follows the offline flag only; the separate cached field is not consulted.
		return isAvailableOffline();
	}

	public void setSyncId(int syncId)
	{
		this.syncId = syncId;
	}

	public int getSyncId()
	{
		return this.syncId;
	}

	public List<Podcast> getPodcasts()
	{
		return getChildren();
	}

	public void setPodcasts(List<Podcast> podcasts)
	{
		// Copies into the existing child list via setChildren; getPodcasts returns that same live
		// list.
		setChildren(podcasts);
	}

	public void setFeeds(List<Podcast> feeds)
	{
		setChildren(feeds);
	}

	@Override
	public String toString()
	{
		StringBuilder json = new StringBuilder();
		json.append('{').append(this.getClass().getSimpleName());

		// Both ids print as id.secondaryId, for example 12.0 when no secondary id is set.
		json.append(" ids = ").append(id).append('.').append(secondaryId);
		json.append(" : ").append("name = ").append(name);
		if (this.groupIds != null)
		{
			json.append(" : ").append("groups = ");
			for (int i = 0; i < this.groupIds.length; ++i)
			{
				if (i > 0)
				{
					json.append(", ");
				}

				json.append(this.groupIds[i]);
			}
		}
		json.append(" : ").append("cached = ").append(cached);
		json.append(" : ").append("keywords = ").append(keywords);
		json.append(" : ").append("explicit = ").append(explicit);
		json.append(" : ").append("description = ").append(description);
		json.append(" }");
		return json.toString();
	}
}
