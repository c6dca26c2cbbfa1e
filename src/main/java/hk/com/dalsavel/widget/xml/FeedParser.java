package hk.com.dalsavel.widget.xml;

import android.util.Xml;

import hk.com.dalsavel.widget.InformationSourceException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the items of an RSS 2.0 feed: title, link, description and pubDate.
 */
public class FeedParser {
	public static final String TITLE = "title";
	public static final String LINK = "link";
	public static final String DESCRIPTION = "description";
	public static final String PUB_DATE = "pubDate";

	/**
	 * Fetches and parses the feed, items in feed order. Every failure is rethrown as
	 * InformationSourceException; a bad pubDate throws the RuntimeException of FeedMessage.setDate.
	 */
	public static List<FeedMessage> parse(String url, int timeout) throws InformationSourceException {
		ItemHandler<FeedMessage> handler = new ItemHandler<FeedMessage>() {
			@Override
			FeedMessage newItem() {
				return new FeedMessage();
			}

			@Override
			void set(FeedMessage item, String element, String text) {
				if (element.equalsIgnoreCase(TITLE)) {
					item.setTitle(text);
				} else if (element.equalsIgnoreCase(LINK)) {
					item.setLink(text);
				} else if (element.equalsIgnoreCase(DESCRIPTION)) {
					item.setDescription(text);
				} else if (element.equalsIgnoreCase(PUB_DATE)) {
					item.setDate(text);
				}
			}
		};
		fetch(url, timeout, handler);
		return handler.getItems();
	}

	/**
	 * Fetches url and feeds it, as UTF-8, to handler. Every failure is rethrown as
	 * InformationSourceException.
	 */
	static void fetch(String url, int timeout, DefaultHandler handler) throws InformationSourceException {
		InputStream is = null;
		try {
			URL feedUrl = new URL(url);
			URLConnection conn = feedUrl.openConnection();
			conn.setConnectTimeout(timeout);
			is = conn.getInputStream();
			// This inner try keeps read errors during parsing labelled as parse errors rather than
			// as network connection errors.
			try {
				Xml.parse(is, Xml.Encoding.UTF_8, handler);
			} catch (IOException e) {
				throw new InformationSourceException("Parse Error", e);
			} catch (SAXException e) {
				throw new InformationSourceException("SAX Error", e);
			}
		} catch (MalformedURLException e) {
			throw new InformationSourceException("Invalid URL", e);
		} catch (IOException e) {
			throw new InformationSourceException("Network Connection Error", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// Throwing from finally replaces any exception already in flight, and it also
					// discards what the handler parsed.
					throw new InformationSourceException("Close Stream", e);
				}
			}
		}
	}

	/**
	 * Collects one item per item element. The text of each element closed inside an item is
	 * handed to set; text outside the items, such as the channel's title, is dropped.
	 */
	abstract static class ItemHandler<T> extends DefaultHandler {
		public static final String ITEM = "item";
		private List<T> items;
		private T current;
		private StringBuilder builder;

		abstract T newItem();

		abstract void set(T item, String element, String text);

		List<T> getItems() {
			return items;
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			items = new ArrayList<T>();
			builder = new StringBuilder();
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			builder.append(ch, start, length);
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes)
				throws SAXException {
			super.startElement(uri, localName, name, attributes);
			if (localName.equalsIgnoreCase(ITEM)) {
				current = newItem();
			}
			builder.setLength(0);
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			super.endElement(uri, localName, name);
			if (current != null) {
				if (localName.equalsIgnoreCase(ITEM)) {
					items.add(current);
					current = null;
				} else {
					set(current, localName, builder.toString().trim());
				}
			}
			builder.setLength(0);
		}
	}
}
