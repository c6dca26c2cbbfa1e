package hk.com.dalsavel.widget.xml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FeedMessage implements Message {
	
	/**
	 * Pattern for dates such as "Wed, 07 Mar 2012 10:00:00 +0800". Day and month names are
	 * English, as in the feeds, whatever the default locale. This static instance is shared across
	 * all messages and threads, so each use holds its lock.
	 */
	static SimpleDateFormat FORMATTER = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	
	private String mTitle;
	private String mLink;
	private String mDescription;
	private Date mDate;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		this.mLink = link;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}
	
	/**
	 * setDate must have been called first, because mDate starts as null.
	 */
	public String getDate() {
		synchronized (FORMATTER) {
			return FORMATTER.format(mDate);
		}
	}
	
	public void setDate(String date) {
		try {
			synchronized (FORMATTER) {
				this.mDate = FORMATTER.parse(date);
			}
		} catch (ParseException e) {
			// Bad date text throws an unchecked exception.
			throw new RuntimeException("Wrong Date format: "+date, e);
		}
	}
	
	
}
