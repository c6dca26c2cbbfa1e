/*
 * Mutable holder for an app's name, icon link and link. Equality and hashing use all three fields,
 * so instances can be compared or kept in hash-based collections, and two null fields count as
 * equal.
 */
package hk.com.dalsavel.widget.xml;

public class AppsMessage{

	private String mAppName;
	private String mAppIconLink;
	private String mAppLink;
	

	public String getAppName() {
		return mAppName;
	}

	public void setAppName(String appName) {
		this.mAppName = appName;
	}

	public String getAppIconLink() {
		return mAppIconLink;
	}

	public void setAppIconLink(String appIconLink) {
		this.mAppIconLink = appIconLink;
	}

	public String getAppLink() {
		return mAppLink;
	}

	public void setAppLink(String appLink) {
		this.mAppLink = appLink;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds in the fields in the same order equals checks them, with a null field adding 0.
		// Changing a field after the object is put in a HashSet changes its hash.
		result = prime * result
				+ ((mAppIconLink == null) ? 0 : mAppIconLink.hashCode());
		result = prime * result
				+ ((mAppLink == null) ? 0 : mAppLink.hashCode());
		result = prime * result
				+ ((mAppName == null) ? 0 : mAppName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The classes must match exactly, so a subclass instance never equals an AppsMessage.
		if (getClass() != obj.getClass())
			return false;
		AppsMessage other = (AppsMessage) obj;
		if (mAppIconLink == null) {
			if (other.mAppIconLink != null)
				return false;
		} else if (!mAppIconLink.equals(other.mAppIconLink))
			return false;
		if (mAppLink == null) {
			if (other.mAppLink != null)
				return false;
		} else if (!mAppLink.equals(other.mAppLink))
			return false;
		if (mAppName == null) {
			if (other.mAppName != null)
				return false;
		} else if (!mAppName.equals(other.mAppName))
			return false;
		return true;
	}
}
