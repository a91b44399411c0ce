/*
 * Holds one season's id, number, name and two image URLs, replacing null text with empty strings.
 */
package com.pelvarel.api.classes;

import android.text.TextUtils;

public class Season {
	private static final String TAG = Season.class.getSimpleName();

	private long	id			= 0;
	private int	number		= 0;
	private String	name 		= "";
	private String  thumbUrl = "";
	private String bannerUrl    = "";
	
	public Season(long _id, int _number, String _name, String _thumbUrl, String _bannerUrl) {
		setId(_id);
		setNumber(_number);
		// TextUtils.isEmpty covers both null and empty names, so number 2 with no name becomes
		// "Season 2"; a name given explicitly is kept as it is.
		if (TextUtils.isEmpty(_name)) {
			_name = "Season "+_number;
		}
		setName(_name);
		setThumbUrl(_thumbUrl);
		setBannerUrl(_bannerUrl);
	}
	
	public long getId() {
		return id;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		if (name == null) {
			name = "";
		}
		this.name = name;
	}

	public int getNumber() {
		return number;
	}

	/**
	 * Null becomes "", so getThumbUrl and getBannerUrl never return null.
	 */
	public void setThumbUrl(String image) {
		if (image == null) {
			image = "";
		}
		this.thumbUrl = image;
	}

	public String getName() {
		return name;
	}

	public void setBannerUrl(String image) {
		if (image == null) {
			image = "";
		}
		this.bannerUrl = image;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getBannerUrl() {
		return bannerUrl;
	}
	
}
