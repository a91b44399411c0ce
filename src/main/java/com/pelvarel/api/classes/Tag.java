/*
 * Holds a group tag: an id, a name that is never null, and a colour hex string that falls back to
 * #000000 when null. Equality rests on the id alone with an exact class match, and hashCode folds
 * the 64-bit id into an int the way Long.hashCode does, which keeps the two consistent.
 */
package com.pelvarel.api.classes;

public class Tag {
    private static final String TAG = Tag.class.getSimpleName();

    private long tagId = 0;
    private String tagName = "";

    private String colorHex = "#000000";

    public Tag() { }

    public Tag(final long tagId, final String tagName, final String colorHex) {
	setTagId(tagId);
	setTagName(tagName);
	setColorHex(colorHex);
    }

    public long getTagId() {
	return this.tagId;
    }

    public void setTagId(final long tagId) {
    	this.tagId = tagId;
    }

    public void setTagName(final String tagName) {
    	this.tagName = (tagName != null) ? tagName : "";
    }

    public String getTagName() {
	return this.tagName;
    }

    public void setColorHex(final String colorHex) {
    	this.colorHex = (colorHex != null) ? colorHex : "#000000";
    }

    public String getColorHex() {
    	return this.colorHex;
    }

    @Override public boolean equals(final Object obj) {
	if ( this == obj) return true;
	if ( obj == null || getClass() != obj.getClass()) return false;
	return this.tagId == Tag.class.cast(obj).getTagId();
    }

    @Override public int hashCode() {
	// The upper and lower halves are XORed, so id 5 hashes to 5 and id 1L << 32 hashes to 1.
	return (int) (this.tagId ^ (this.tagId >>> 32));
    }

    @Override
    public String toString() {
    	return "id = " + this.tagId + " : name = " + this.tagName + " : color = " + this.colorHex;
    }
}
