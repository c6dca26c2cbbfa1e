/*
 * Turns the apps feed into AppsMessage objects: FeedParser.fetch downloads and SAX-parses the URL,
 * while an ItemHandler subclass starts one message per item element and passes each child
 * element's trimmed text to the matching setter.
 */
package hk.com.dalsavel.widget.xml;

import android.content.Context;

import hk.com.dalsavel.widget.InformationSourceException;

import java.util.List;

/**
 * Reads the apps feed: item elements holding app_name, app_icon_link and app_link.
 */
public class AppsParser {
	public static final String APP_NAME = "app_name";
	public static final String APP_ICON_LINK = "app_icon_link";
	public static final String APP_LINK = "app_link";

	public static List<AppsMessage> parse(String url, int timeout, Context context)
			throws InformationSourceException {
		FeedParser.ItemHandler<AppsMessage> handler = new FeedParser.ItemHandler<AppsMessage>() {
			@Override
			AppsMessage newItem() {
				return new AppsMessage();
			}

			@Override
			void set(AppsMessage item, String element, String text) {
				// Element names match ignoring case; other children are skipped, and a repeated
				// child overwrites the earlier value.
				if (element.equalsIgnoreCase(APP_NAME)) {
					item.setAppName(text);
				} else if (element.equalsIgnoreCase(APP_ICON_LINK)) {
					item.setAppIconLink(text);
				} else if (element.equalsIgnoreCase(APP_LINK)) {
					item.setAppLink(text);
				}
			}
		};
		FeedParser.fetch(url, timeout, handler);
		return handler.getItems();
	}
}
