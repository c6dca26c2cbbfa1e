/*
 * Fetches a small XML notice from a URL and returns its message and link only when the notice's
 * version is newer than the one passed in. handle opens the connection, logs and turns URL,
 * network and parse failures into null, and closes the stream whether or not it succeeded.
 * parseInputStream runs a fresh handler over the stream, reports the fetched version to the Db,
 * then makes the return decision. The SAX callbacks share one builder that collects an element's
 * text between tags.
 */
package hk.com.dalsavel.widget.xml;

import android.util.Log;
import android.util.Xml;

import hk.com.dalsavel.widget.App;
import hk.com.dalsavel.widget.InformationSourceException;
import hk.com.dalsavel.widget.db.Db;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SystemNotificationHandler extends DefaultHandler {
//    <message>test message</message>
//    <link>test link</link>
//    <version>4</version>
    public static final String VERSION = "version";
    public static final String MESSAGE = "message";
    public static final String LINK = "link";

    /**
     * Only the connect timeout is set, in milliseconds as URLConnection takes it; a null result
     * means either a caught failure or no newer notice.
     */
    public static String[] handle (String info_source_url, int connection_timeout, Db db, int db_version) {
        InputStream input = null;
        try {
            URL url = new URL(info_source_url);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(connection_timeout);
            input = connection.getInputStream();
            return parseInputStream(input, db, db_version);
        } catch (MalformedURLException e) {
            Log.w(App.TAG, "Invalid URL " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.w(App.TAG, "Network Connection Error " + e.getMessage());
            return null;
        } catch (InformationSourceException e) {
            Log.w(App.TAG, "Error parsing " + e.getMessage());
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.w(App.TAG, "Error closing " + info_source_url + " " + e.getMessage());
                }
            }
        }
    }

    private static String[] parseInputStream (InputStream input, Db db, int db_version) throws InformationSourceException {
        try {
            SystemNotificationHandler handler = new SystemNotificationHandler();
            Xml.parse(input, Xml.Encoding.UTF_8, handler);
            // The Db is told on every successful parse, with a flag for whether the version moved
            // forward: stored 3 and fetched 4 pass true and 4, while fetched 3 passes false and 3.
            db.updateSystemUpdateDateAndVersion(handler.mVersion > db_version, handler.mVersion);
            // The non-negative check rejects the -1 placeholder, even if db_version is below -1.
            if (handler.mVersion >= 0 && handler.mVersion > db_version) {
                return new String[] {handler.mMessage, handler.mLink};
            }
            return null;
        } catch (IOException e) {
            throw new InformationSourceException("Parse Error", e);
        } catch (SAXException e) {
            throw new InformationSourceException("SAX Error", e);
        }
    }

    // internal data
    private int mVersion;
    private String mMessage;
    private String mLink;

    private StringBuilder builder;

    public void startDocument () throws SAXException {
        super.startDocument();
        builder = new StringBuilder();
        // -1 marks that no usable version element was seen.
        mVersion = -1;
        mMessage = null;
        mLink = null;
    }

    /**
     * A parser may hand one element's text over in several chunks, so they are appended instead of
     * assigned.
     */
    public void characters (char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        builder.append(ch, start, length);
    }

    @Override
    public void startElement (String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // Clearing here drops any whitespace that came before the tag, so only this element's own
        // text is kept.
        builder.setLength(0);
    }

    @Override
    public void endElement (String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        // Names are matched on localName, ignoring case, so a tag written as Version also counts.
        if (localName.equalsIgnoreCase(VERSION)) {
            String version = builder.toString().trim();
            // Text such as " 4 " trims to 4, and blank text gives -1.
            mVersion = version.length() == 0 ? -1 : Integer.parseInt(version);
        } else if (localName.equalsIgnoreCase(MESSAGE)) {
            // Unlike the version, message and link text is kept untrimmed, and empty text becomes
            // null.
            mMessage = builder.length() == 0 ? null: builder.toString();
        } else if (localName.equalsIgnoreCase(LINK)) {
            mLink = builder.length() == 0 ? null: builder.toString();
        }
        // Clearing after each end tag means text between a closing tag and the next tag is not
        // credited to the next element.
        builder.setLength(0);
    }
}
