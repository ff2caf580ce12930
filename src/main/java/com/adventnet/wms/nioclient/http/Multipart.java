/*
 * Splits a multipart body on the boundary taken from the content type. It works on an ISO-8859-1
 * string, so every character index equals a byte index into the body. For each part, the header
 * lines before the blank line go into a map with lower-cased names, and the bytes up to the next
 * delimiter are copied. Parsing stops at the closing delimiter or when a line break or delimiter
 * is missing.
 */
package com.adventnet.wms.nioclient.http;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The parts of a multipart body, each with its headers (names in lower case) and bytes.
 */
public class Multipart {

	private ArrayList<HashMap<String, String>> headers = new ArrayList<HashMap<String, String>>();
	private ArrayList<byte[]> parts = new ArrayList<byte[]>();

	Multipart(byte[] body, String contenttype) {
		// Takes the boundary= value up to ';', strips quotes and prefixes "--": boundary="abc"
		// gives "--abc".
		String boundary = "--" + contenttype.substring(contenttype.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int pos = text.indexOf(boundary);
		// "--" right after a delimiter marks the closing one.
		while(pos >= 0 && !text.startsWith("--", pos + boundary.length())) {
			int start = text.indexOf("\r\n", pos) + 2;
			int end = text.indexOf("\r\n" + boundary, start);
			if(start < 2 || end < 0) {
				break;
			}
			// Searching from start - 2 means a part with no headers finds the blank line at once
			// and gets an empty header map.
			int headend = text.indexOf("\r\n\r\n", start - 2);
			HashMap<String, String> partheaders = new HashMap<String, String>();
			for(String line : text.substring(start, Math.max(start, headend)).split("\r\n")) {
				int colon = line.indexOf(':');
				if(colon > 0) {
					partheaders.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
				}
			}
			headers.add(partheaders);
			parts.add(Arrays.copyOfRange(body, headend + 4, end));
			// The next search starts at the CRLF before the following delimiter, skipping past it.
			pos = end + 2;
		}
	}

	public int getCount() {
		return parts.size();
	}

	public HashMap<String, String> getHeaders(int index) {
		return headers.get(index);
	}

	public byte[] getPart(int index) {
		return parts.get(index);
	}
}
