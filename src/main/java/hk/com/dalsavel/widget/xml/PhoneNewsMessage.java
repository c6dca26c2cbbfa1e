/*
 * Mutable news item holding the Message fields plus a picture link, filled in through its setters.
 */
package hk.com.dalsavel.widget.xml;

public class PhoneNewsMessage implements Message {

	// news image icon link
	private String mPicLink;
	private String mTitle;
	private String mLink;
	private String mDescription;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getPicLink() {
		return mPicLink;
	}

	public void setPicLink(String picLink) {
		this.mPicLink = picLink;
	}

	public String getDescription() {
		return mDescription;
	}

	/**
	 * Content is stored as the description, so getDescription returns what was passed here. There
	 * is no setDescription.
	 */
	public void setContent(String content) {
		this.mDescription = content;
	}

	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		this.mLink = link;
	}
}
