/*
 * Holds link-preview data for a URL (title, description, host, URL, image URL and site name) and
 * passes it between Android components as a Parcelable.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ParsedUrlData implements Parcelable {

	public String title;
	public String desc;
	public String host;
	public String url;
	public String imageUrl;
	public String siteName;

	@Override
	public String toString() {
		return "ParsedUrlData{" +
				       "title='" + title + '\'' +
				       ", desc='" + desc + '\'' +
				       ", host='" + host + '\'' +
				       ", url='" + url + '\'' +
				       ", imageUrl='" + imageUrl + '\'' +
				       ", siteName='" + siteName + '\'' +
				       '}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The six strings are written in a fixed order that the Parcel constructor reads back in
		// the same order. Reordering either side would silently shift values between fields.
		dest.writeString(this.title);
		dest.writeString(this.desc);
		dest.writeString(this.host);
		dest.writeString(this.url);
		dest.writeString(this.imageUrl);
		dest.writeString(this.siteName);
	}

	public ParsedUrlData(){}

	private ParsedUrlData(Parcel in) {
		this.title = in.readString();
		this.desc = in.readString();
		this.host = in.readString();
		this.url = in.readString();
		this.imageUrl = in.readString();
		this.siteName = in.readString();
	}

	/**
	 * Android uses this to rebuild instances from a Parcel through the private constructor, and to
	 * allocate typed arrays.
	 */
	public static final Parcelable.Creator<ParsedUrlData> CREATOR = new Parcelable.Creator<ParsedUrlData>() {
		@Override
		public ParsedUrlData createFromParcel(Parcel source) {
			return new ParsedUrlData(source);
		}

		@Override
		public ParsedUrlData[] newArray(int size) {
			return new ParsedUrlData[size];
		}
	};
}
