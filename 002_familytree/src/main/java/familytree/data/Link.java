/*
 * Holds one link (name, URL, show-URL flag and notes) and reports each effective edit to an
 * optional Changeable. Each setter passes its input through FamilyTreeUtil.nullIfEmpty and returns
 * early when the value is unchanged. Otherwise it stores the value and calls addChange, which does
 * nothing until setChangeable has supplied a target. The display methods build their text from the
 * name and a decoded form of the URL.
 */
package familytree.data;

import arcommon.net.NetUtil;

import familytree.util.FamilyTreeUtil;

import java.io.Serializable;
import java.util.Objects;

public class Link implements Serializable
{
	/**
	 * Transient, so a deserialized link records no changes until setChangeable is called again, as
	 * LinkList.add and LinkList.setChangeable do.
	 */
	private transient Changeable changeable;

	private String name;
	private boolean showUrl;
	private String url;
	private String notes;

	private static final long serialVersionUID = 1421437902861765951L;

	public Link()
	{
	}

	public Link(String name, boolean showUrl, String url, String notes)
	{
		this.name = name;
		this.url = url;
		this.showUrl = showUrl;
		this.notes = notes;
	}

	public void setChangeable(Changeable changeable)
	{
		this.changeable = changeable;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Falls back to the display URL when the name is null or empty. With name Home and showUrl
	 * true the result is Home, then the separator constant, then the decoded URL.
	 */
	public String getDisplayText()
	{
		if ((name == null) || (name.length() <= 0))
			return getDisplayUrl();

		if (showUrl)
			return name + FamilyTreeConstants.LINK_NAME_URL_SEPARATOR + getDisplayUrl();

		return name;
	}

	public void setName(String name)
	{
		name = FamilyTreeUtil.nullIfEmpty(name);
		if (FamilyTreeUtil.objectEquals(this.name, name))
			return;
		String oldName = this.name;
		this.name = name;
		addChange("Name", oldName, this.name);
	}

	public boolean isShowUrl()
	{
		return showUrl;
	}

	public void setShowUrl(boolean showUrl)
	{
		if (this.showUrl == showUrl)
			return;
		boolean oldShowUrl = this.showUrl;
		this.showUrl = showUrl;
		addChange("Show url", "" + oldShowUrl, "" + this.showUrl);
	}

	public String getUrl()
	{
		return url;
	}

	/**
	 * Any exception from decoding is caught and the raw URL is returned, so display text can still
	 * be built from a URL that does not decode.
	 */
	public String getDisplayUrl()
	{
		try
		{
			return NetUtil.decodeUrlToDisplayString(url);
		}
		catch (Exception e)
		{
			return url;
		}
	}

	public void setUrl(String url)
	{
		url = FamilyTreeUtil.nullIfEmpty(url);
		if (FamilyTreeUtil.objectEquals(this.url, url))
			return;
		String oldUrl = this.url;
		this.url = url;
		addChange("URL", oldUrl, this.url);
	}

	public String getNotes()
	{
		return notes;
	}

	public void setNotes(String notes)
	{
		notes = FamilyTreeUtil.nullIfEmpty(notes);
		if (FamilyTreeUtil.objectEquals(this.notes, notes))
			return;
		String oldNotes = this.notes;
		this.notes = notes;
		addChange("Notes", oldNotes, this.notes);
	}

	public boolean isEmail()
	{
		if (url == null)
			return false;
		return url.startsWith("mailto:");
	}

	public boolean isPhoneNumber()
	{
		if (url == null)
			return false;
		return url.startsWith("tel:");
	}

	/**
	 * Runs after the field is assigned, so the message names the link by its new display text.
	 */
	private void addChange(String field, String oldValue, String newValue)
	{
		if (changeable == null)
			return;

		String extraMessage = " on link \"" + getDisplayText() + "\"";

		FamilyTreeUtil.addChange(changeable, field, oldValue, newValue, extraMessage);
	}

	@Override
	public Object clone()
	{
		Link result = new Link(name, showUrl, url, notes);
		result.setChangeable(changeable);
		return result;
	}

	/**
	 * showUrl is left out here and in hashCode, so links that differ only in that flag are equal
	 * and hash alike.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Link))
			return false;
		Link link = ((Link) obj);

		if (!FamilyTreeUtil.objectEquals(name, link.name))
			return false;
		if (!FamilyTreeUtil.objectEquals(url, link.url))
			return false;
		if (!FamilyTreeUtil.objectEquals(notes, link.notes))
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(name, url, notes);
	}

	@Override
	public String toString()
	{
		if ((name == null) || (name.length() <= 0))
			return url;

		return name + " (" + url + ") " + ((notes == null) || (notes.length() <= 0) ? "" : "{" + notes + "}");
	}
}
