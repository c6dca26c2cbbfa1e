/*
 * Fetches a promotion feed and reduces it to a single PromotionMessage. parse passes a private SAX
 * handler to FeedParser.fetch and then reads the message that handler built. Every start tag
 * clears the text buffer, and the message, message2 and link end tags fill the message text and
 * link.
 */
package hk.com.dalsavel.widget.xml;

import android.content.Context;

import hk.com.dalsavel.widget.InformationSourceException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PromotionParser {
	
	public static PromotionMessage parse(String url, int timeout, Context context) throws InformationSourceException {
		PromotionRssHandler handler = new PromotionRssHandler();
		FeedParser.fetch(url, timeout, handler);
		// message is created in startDocument, so it stays null unless parsing reached the
		// document start.
		return handler.getMessage();
	}
	
	private static class PromotionRssHandler extends DefaultHandler {
		public static final String LINK = "link";
		public static final String MESSAGE2 = "message2";
		public static final String MESSAGE1 = "message";
		private PromotionMessage message;
		private StringBuilder builder;

		public PromotionMessage getMessage() {
			return this.message;
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			builder.append(ch, start, length);
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			message = new PromotionMessage();
			builder = new StringBuilder();
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			builder.setLength(0);
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);
			if (this.message != null) {
				if (localName.equalsIgnoreCase(MESSAGE1)) {
					// A later message element replaces the earlier text, including anything
					// message2 appended.
					message.setMessage(builder.toString());
				}else if (localName.equalsIgnoreCase(MESSAGE2)) {
					// Joins with a newline: message "Sale" followed by message2 "Today" gives
					// "Sale\nToday".
					message.setMessage(message.getMessage() + "\n" + builder.toString());
				}else if (localName.equalsIgnoreCase(LINK)) {
					message.setLink(builder.toString());
				}
				// Cleared after each end tag so text between sibling elements does not leak into
				// the next value.
				builder.setLength(0);
			}
		}
	}

}
