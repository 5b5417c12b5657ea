/*
 * Keeps an ordered table of MIME type, extension and byte signature in three parallel lists that
 * stay the same length. getExtension looks a type up by name, and getMimeType sniffs data against
 * the signatures in insertion order. end appends a marker row holding only a signature; matching
 * it yields "application/unknown".
 */
package com.dratania.utils;

import java.util.ArrayList;

public final class MimeTypeMap {
	private final ArrayList<String> mimeTypes = new ArrayList<>();
	private final ArrayList<String> extensions = new ArrayList<>();
	private final ArrayList<String> signatures = new ArrayList<>();

	/**
	 * An empty extension or signature is allowed; only null is rejected, and the type must be
	 * non-empty.
	 */
	public void add(String mimeType, String extension, String signature) {
		Utils.requireNonNullOrEmpty(mimeType);
		if(extension == null) throw new NullPointerException();
		if(signature == null) throw new NullPointerException();
		mimeTypes.add(mimeType);
		extensions.add(extension);
		signatures.add(signature);
	}

	public void end(String signature) {
		if(signature == null) throw new NullPointerException();
		mimeTypes.add(null);
		extensions.add(null);
		signatures.add(signature);
	}

	/**
	 * Case-insensitive, first entry wins; an unknown, null or empty type gives "".
	 */
	public String getExtension(String mimeType) {
		int index = indexOf(mimeTypes, mimeType);
		return index >= 0 ? extensions.get(index) : "";
	}

	/**
	 * Returns the first matching row whose type or extension agrees with the hints. A matching end
	 * marker stops the search. Otherwise the result is the first match with a signature over two
	 * characters. With hints naming B, a long signature for A and then a match for B, the answer
	 * is B.
	 */
	public String getMimeType(byte[] data, String extension, String mimeType) {
		String unknown = "application/unknown";
		String best = null;
		for(int i = 0; i < mimeTypes.size(); ++i) {
			String m = mimeTypes.get(i), s = signatures.get(i), e = extensions.get(i);
			if(!match(s, data)) continue;
			if(m == null || e == null) return unknown;
			if(m.equalsIgnoreCase(mimeType) || e.equalsIgnoreCase(extension)) return m;
			if(best != null) continue;
			if(s.length() > 2) best = m;
		}
		return best != null ? best : unknown;
	}

	/**
	 * Null entries from end rows never match, since equalsIgnoreCase on null is false.
	 */
	private static int indexOf(ArrayList<String> strings, String search) {
		if(!Utils.isNullOrEmpty(search))
			for(int i = 0; i < strings.size(); ++i)
				if(search.equalsIgnoreCase(strings.get(i)))
					return i;
		return -1;
	}

	// Characters above 0xFF act as wildcards
	private static boolean match(String search, byte[] data) {
		// Only the overlapping prefix is compared, so data shorter than the signature can still
		// match and an empty signature matches any data.
		int l = Math.min(search.length(), data.length);
		for(int i = 0; i < l; ++i) {
			char c = search.charAt(i);
			// Casting to byte lets signature chars 0x80 to 0xFF equal negative data bytes.
			if(c <= 0xFF && (byte)c != data[i]) return false;
		}
		return true;
	}
}
