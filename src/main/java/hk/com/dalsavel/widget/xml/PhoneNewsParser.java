/*
 * Turns the phone news feed into PhoneNewsMessage objects: FeedParser.fetch downloads and
 * SAX-parses the URL, and an ItemHandler subclass creates one message per item element and routes
 * each child's trimmed text to a setter by name.
 */
package hk.com.dalsavel.widget.xml;

import android.content.Context;

import hk.com.dalsavel.widget.InformationSourceException;

import java.util.List;

/**
 * Reads the phone news feed: item elements holding title, link, content and pic_link.
 */
public class PhoneNewsParser {
	public static final String TITLE = "title";
	public static final String LINK = "link";
	public static final String CONTENT = "content";
	public static final String PIC_LINK = "pic_link";

	public static List<PhoneNewsMessage> parse(String url, int timeout, Context context)
			throws InformationSourceException {
		FeedParser.ItemHandler<PhoneNewsMessage> handler = new FeedParser.ItemHandler<PhoneNewsMessage>() {
			@Override
			PhoneNewsMessage newItem() {
				return new PhoneNewsMessage();
			}

			@Override
			void set(PhoneNewsMessage item, String element, String text) {
				// Matching ignores case; unknown children are skipped, and a repeated one replaces
				// the earlier text.
				if (element.equalsIgnoreCase(TITLE)) {
					item.setTitle(text);
				} else if (element.equalsIgnoreCase(LINK)) {
					item.setLink(text);
				} else if (element.equalsIgnoreCase(CONTENT)) {
					item.setContent(text);
				} else if (element.equalsIgnoreCase(PIC_LINK)) {
					item.setPicLink(text);
				}
			}
		};
		FeedParser.fetch(url, timeout, handler);
		// Items keep feed order; a fetch or parse failure throws before this line, so no partial
		// list is returned.
		return handler.getItems();
	}
}
