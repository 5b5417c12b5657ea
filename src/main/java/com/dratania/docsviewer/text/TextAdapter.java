/*
 * Wraps a text-type Uri as a document adapter that does no loading of its own and never reports an
 * error. canOpen decides which MIME types it accepts, getSave offers the Uri for saving only for
 * http or https, and parcelling carries the Uri and type.
 */
package com.dratania.docsviewer.text;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.dratania.docsviewer.docs.DocumentAdapter;
import com.dratania.docsviewer.info.FileInfo;

public final class TextAdapter extends DocumentAdapter {
	private final Uri uri;
	private final String type;

	public TextAdapter(Uri uri, String type) {
		this.uri = uri;
		this.type = type;
	}

	public Uri getUri() { return uri; }
	public Uri getError() { return null; }
	@Override public String getType() { return type; }

	public TextAdapter(FileInfo fileInfo) {
		this.uri = fileInfo.data;
		this.type = fileInfo.type;
	}

	/**
	 * Matches are exact and case-sensitive, so "text/x-java" is accepted and "text/csv" or
	 * "Text/plain" are not; a null type throws NullPointerException.
	 */
	public static boolean canOpen(FileInfo fileInfo) {
		String type = fileInfo.type;
		return type.equals("text/html")
			   || type.equals("text/css")
			   || type.equals("text/xml")
			   || type.equals("text/plain")
			   || type.startsWith("text/x-");
	}

	/**
	 * Only web Uris are returned for saving; content or file Uris give null.
	 */
	public Uri getSave() {
		String scheme = uri.getScheme();
		return "http".equals(scheme) || "https".equals(scheme) ? uri : null;
	}

	@Override public int describeContents() { return 0; }

	/**
	 * Reads the Uri and then the type, in the order writeToParcel writes them.
	 */
	private TextAdapter(Parcel in) {
		uri = Uri.CREATOR.createFromParcel(in);
		type = in.readString();
	}

	public static final Parcelable.Creator<TextAdapter> CREATOR = new Parcelable.Creator<TextAdapter>() {
		public TextAdapter createFromParcel(Parcel in) {
			return new TextAdapter(in);
		}
		public TextAdapter[] newArray(int size) {
			return new TextAdapter[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		uri.writeToParcel(dest, flags);
		dest.writeString(type);
	}
}
