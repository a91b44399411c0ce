/*
 * Models a category that gathers Station objects around an id, a name, a thumbnail and a color.
 * Its station list is filled one station at a time by addStation, or in bulk by
 * addMatchingStations, which picks the stations whose group ids contain this category's id. The
 * setters turn null text into a default, and equality and hashing rest on the id alone.
 */
package com.pelvarel.api.classes;

import java.util.ArrayList;
import java.util.List;

public class Category {
    public static final String DEFAULT_COLOR;
    private static final String TAG = Category.class.getSimpleName();

    static {
        // Integer.toHexString(0xFF000000) yields "ff000000", so the default is "#ff000000";
        // setColor falls back to it.
        DEFAULT_COLOR = '#' + Integer.toHexString(0xFF000000);;
    }

    private long                 id           = 0;
    private String               name         = "";
    /**
     * Kept unique through addStation, where contains uses Station.equals, so two stations count as
     * the same when both id and secondary id match.
     */
    private final ArrayList<Station> stations     = new ArrayList<Station>();
    private String  			 thumb		  = "";
    private String				 color		  = DEFAULT_COLOR;

    private int                  count        = 0;

    public Category() {
    }

    public Category(long id, String name) {
        this(id, name, null, null);
    }

    public Category(long id, String name, String thumb, String color) {
        setId(id);
        setName(name);
        setThumb(thumb);
        setColor(color);
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void addStation(Station station) {
        // Null stations and stations already present are skipped, so adding through here never
        // creates a duplicate.
        if (station != null && !stations.contains(station)) {
            stations.add(station);
        }
    }

    public void setName(String name) {
        if (name == null) {
            name = "";
        }
        this.name = name;
    }

    /**
     * Checks every group id of each station against this id: a station with ids {4, 7} joins
     * category 7, and one listing 7 twice is still added once because addStation filters repeats.
     * A null list does nothing.
     */
    public void addMatchingStations(List<Station> availableStations) {
        if (availableStations != null) {
            for (Station s : availableStations) {
                long[] categories = s.getGroupIds();
                for (int j = 0; j < categories.length; j++) {
                    long cat = categories[j];
                    if (cat == this.getId()) {
                        this.addStation(s);
                    }
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return getName();
    }

    public void setColor(String colorParse) {
        // Null and one-character values such as "#" fall back to DEFAULT_COLOR.
        if (colorParse == null || colorParse.length() < 2) {
        	colorParse = DEFAULT_COLOR;
        }
    	this.color = colorParse;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers change this category.
     */
    public ArrayList<Station> getStations() {
        return this.stations;
    }

    public void setThumb(String thumb) {
        if (thumb == null) {
            thumb = "";
        }
        this.thumb = thumb;
    }

    public String getColor() {
    	return this.color;
    }
    
    public int getCount() {
    	return this.count;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The getClass comparison means a subclass instance never equals a plain Category, even
        // with the same id.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final Category other = getClass().cast(obj);
        return this.id == other.getId();
    }

    @Override
    public int hashCode() {
        // Folds the upper and lower 32 bits of the id the same way Long.hashCode does, which
        // matches equals comparing ids only.
        return (int) (this.id ^ (this.id >>> 32));
    }

    public String getThumb() {
        return this.thumb;
    }
    
    @Override
	public String toString()
	{
		StringBuilder json = new StringBuilder();
		json.append('{').append(this.getClass().getSimpleName());
		json.append(" id = ").append(id);
		json.append(" : ").append("name = ").append(name);
		json.append(" : ").append("stations = ").append((stations == null) ? 0 : stations.size());
		json.append(" : ").append("color = ").append(color);
		json.append(" : ").append("thumb = ").append(thumb);
		json.append(" }");
		return json.toString();
	}
}
