package hk.com.dalsavel.widget.xml;

/**
 * One promotion line and the link it opens.
 */
public class PromotionMessage {

	private String mMessage;
	private String mLink;

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		this.mMessage = message;
	}

	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		this.mLink = link;
	}
}
