/*
 * Read-only view of a feed item's title, link and description, implemented by FeedMessage and
 * PhoneNewsMessage.
 */
package hk.com.dalsavel.widget.xml;

public interface Message {

	public String getTitle();

	public String getLink();

	public String getDescription();

}
