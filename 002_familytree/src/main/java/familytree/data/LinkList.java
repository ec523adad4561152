/*
 * Keeps an ordered list of links and logs additions, removals and reorderings to a shared
 * Changeable. setChangeable also pushes that Changeable onto every contained link, so each link's
 * own field edits are logged too. The public add logs only when a Changeable is set and
 * PersonList.xmlDeserializerComplete is true, while deepClone copies without logging.
 * validateAfterLoad normalizes fields after loading, and validateContent returns warnings and
 * errors about duplicates, URL encoding, and email or phone links that do not fit the person's age
 * or death.
 */
package familytree.data;

import arcommon.net.NetUtil;

import familytree.util.FamilyTreeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LinkList extends ArrayList<Link>
{
	private transient Changeable changeable;

	private static final long serialVersionUID = -7702151103495907703L;

	/**
	 * Returns null for null input. The Changeable is set before copying so that add hands it to
	 * each cloned link, and passing false stops the copy from logging an addition per link.
	 */
	public static LinkList deepClone(LinkList linkList)
	{
		if (linkList == null)
			return linkList;

		LinkList deepClone = new LinkList();
		deepClone.setChangeable(linkList.changeable);
		for (Link link : linkList)
			deepClone.add((Link) link.clone(), false);
		return deepClone;
	}

	@Override
	public boolean add(Link link)
	{
		return add(link, true);
	}

	private boolean add(Link link, boolean addToChangeable)
	{
		link.setChangeable(changeable);
		boolean result = super.add(link);
		// No change is recorded during load from XML
		if ((result) && (addToChangeable) && (changeable != null) && (PersonList.xmlDeserializerComplete))
			changeable.addChange("Link \"" + link.getDisplayText() + "\" added");
		return result;
	}

	/**
	 * Matching goes through Link.equals, so any link with the same name, URL and notes removes the
	 * first equal element. Unlike add, this does not check the XML load flag.
	 */
	@Override
	public boolean remove(Object object)
	{
		boolean result = super.remove(object);
		if ((result) && (changeable != null))
		{
			Link link = (Link) object;
			changeable.addChange("Link \"" + link.getDisplayText() + "\" removed");
		}
		return result;
	}

	/**
	 * srcIndex + direction must be a valid index, or Collections.swap throws. For srcIndex 2 and
	 * direction -1, the links at 2 and 1 swap, the message reads moved up (From index 2 to 1), and
	 * 1 is returned. Any direction other than -1 is reported as down.
	 */
	public int moveLink(int srcIndex, int direction)
	{
		int destIndex = srcIndex + direction;
		Collections.swap(this, srcIndex, destIndex);

		Link link = get(destIndex);
		String directionText = "";
		if (direction == -1)
			directionText = "up";
		else
			directionText = "down";
		if (changeable != null)
			changeable.addChange("Link \"" + link.getDisplayText() + "\" moved " + directionText + " (From index " + srcIndex + " to " + (srcIndex + direction) + ")");
		return destIndex;
	}

	public void setChangeable(Changeable changeable)
	{
		this.changeable = changeable;
		for (Link link : this)
			link.setChangeable(this.changeable);
	}

	/**
	 * Each field goes through FamilyTreeUtil.changeFieldToNullIfEmptyAndTrim, which adds its own
	 * messages to result, and is then written back through the setter. A change is therefore
	 * logged only when a value really changes and a Changeable is set.
	 */
	public List<Message> validateAfterLoad(Person person)
	{
		List<Message> result = new ArrayList<Message>();
		for (Link link : this)
		{
			// The name is handled first because the show-URL cleanup below depends on whether it
			// ended up null.
			String name = link.getName();
			name = FamilyTreeUtil.changeFieldToNullIfEmptyAndTrim(name, "Link name", true, person, result);
			link.setName(name);
			// Dependent data cleanup (higher order)
			if ((name == null) && (link.isShowUrl()))
			{
				result.add(new Message("Field Show URL set to false for " + FamilyTreeConstants.PERSON_REPLACE_STRING, person, Message.MessageType.WARNING));
				link.setShowUrl(false);
			}

			String url = link.getUrl();
			url = FamilyTreeUtil.changeFieldToNullIfEmptyAndTrim(url, "Link URL", true, person, result);
			link.setUrl(url);
			if (!NetUtil.isUrlValid(url))
				result.add(new Message("Field URL is not valid for %P% URL: \"" + url + "\"", person, Message.MessageType.ERROR));

			String notes = link.getNotes();
			notes = FamilyTreeUtil.changeFieldToNullIfEmptyAndTrim(notes, "Link notes", false, person, result);
			link.setNotes(notes);
		}
		return result;
	}

	public List<Message> validateContent(Person person, String where)
	{
		List<Message> result = new ArrayList<Message>();

		String extraMessage = " for " + where;

		// Identical links are found with Link.equals, which ignores showUrl. For links A, B, A,
		// the first A gets one identical warning and is listed here. The second A still has
		// indexOf different from lastIndexOf but is already listed, so it goes through the
		// per-field checks instead.
		List<Link> addedDuplicateMessageList = new ArrayList<Link>();
		// Only links not reported as identical add their values to these lists, nulls included.
		// Each later link is compared against them for a shared name, URL or notes.
		List<String> nameList = new ArrayList<String>();
		List<String> urlList = new ArrayList<String>();
		List<String> notesList = new ArrayList<String>();
		for (Link link : this)
		{
			boolean messageConsumed = false;

			if ((indexOf(link) != lastIndexOf(link)) && !addedDuplicateMessageList.contains(link))
			{
				addedDuplicateMessageList.add(link);
				result.add(new Message("Links \"" + link.getDisplayText() + "\" are identical" + extraMessage, person, Message.MessageType.WARNING));
				messageConsumed = true;
			}

			// Only do other duplicate checks if we haven't already already created a message saying that the two objects are identical
			if (!messageConsumed)
			{	
				String name = link.getName();
				if (name != null)
					if (nameList.contains(name))
						result.add(new Message("Two links have the same name \"" + name + "\"" + extraMessage, person, Message.MessageType.WARNING));
				nameList.add(name);

				String url = link.getUrl();
				if (url != null)
					if (urlList.contains(url))
						result.add(new Message("Two links (" + "Last \"" + link.getDisplayText() + "\"" + ") have the same url \"" + url + "\"" + extraMessage, person, Message.MessageType.WARNING));
				urlList.add(url);

				String notes = link.getNotes();
				if (notes != null)
					if (notesList.contains(notes))
						result.add(new Message("Two links (" + "Last \"" + link.getDisplayText() + "\"" + ") have the same note \"" + FamilyTreeUtil.truncateLongString(notes) + "\"" + extraMessage, person, Message.MessageType.WARNING));
				notesList.add(notes);
			}

			// Data validation
			FamilyTreeUtil.validateFieldValue("Name", link.getName(), "link \"" + link.getDisplayText() + "\"" + extraMessage, person, false, true, true, false, result);

			// URL values
			String url = link.getUrl();
			// A URL that NetUtil.encodeUrlMyVariant would change counts as not encoded. An
			// exception from it is reported as an invalid URL, with the exception's message.
			if (url != null)
			{
				try
				{
					if (!NetUtil.encodeUrlMyVariant(url).equals(url))
						result.add(new Message("URL on link \"" + link.getDisplayText() + "\" is not encoded" + extraMessage, person, Message.MessageType.ERROR));
				}
				catch (Exception e)
				{
					result.add(new Message("URL on link \"" + link.getDisplayText() + "\" is not valid (" + e.getMessage() + ")" + extraMessage, person, Message.MessageType.ERROR));
				}
			}

			// A dead person takes precedence, so age limits apply only when the person is not dead
			// and the age is known. An age below MIN_EMAIL_AGE is an error, and an age below
			// MIN_WARN_EMAIL_AGE is a warning.
			if (link.isEmail())
			{
				if (person.isDead())
					result.add(new Message("Email link \"" + link.getDisplayText() + "\" is set for a dead person" + extraMessage, person, Message.MessageType.ERROR));
				else if (person.isAgeKnown())
				{
					int age = person.calculateAge();
					if (age < FamilyTreeConstants.MIN_EMAIL_AGE)
						result.add(new Message("Email link \"" + link.getDisplayText() + "\" is set for a very young child" + extraMessage, person, Message.MessageType.ERROR));
					else if (age < FamilyTreeConstants.MIN_WARN_EMAIL_AGE)
						result.add(new Message("Email link \"" + link.getDisplayText() + "\" is set for a young child" + extraMessage, person, Message.MessageType.WARNING));
				}

				if ((link.getName() != null) && (link.getName().length() > 0) && (!link.isShowUrl()))
					result.add(new Message("Email link \"" + link.getDisplayText() + "\" is set to not show URL" + extraMessage, person, Message.MessageType.WARNING));

				// Mailto links shouldn't have a "/" right after the scheme
				if (!validateLinkStart(link.getUrl(), "mailto:"))
					result.add(new Message("Email link \"" + link.getDisplayText() + "\" starts with a /" + extraMessage, person, Message.MessageType.WARNING));
			}

			// Same checks as for email, using the phone number age constants.
			if (link.isPhoneNumber())
			{
				if (person.isDead())
					result.add(new Message("Phone number link \"" + link.getDisplayText() + "\" is set for a dead person" + extraMessage, person, Message.MessageType.ERROR));
				else if (person.isAgeKnown())
				{
					int age = person.calculateAge();
					if (age < FamilyTreeConstants.MIN_PHONE_NUMBER_AGE)
						result.add(new Message("Phone number link \"" + link.getDisplayText() + "\" is set for a very young child" + extraMessage, person, Message.MessageType.ERROR));
					else if (age < FamilyTreeConstants.MIN_WARN_PHONE_NUMBER_AGE)
						result.add(new Message("Phone number link \"" + link.getDisplayText() + "\" is set for a young child" + extraMessage, person, Message.MessageType.WARNING));
				}

				if ((link.getName() != null) && (link.getName().length() > 0) && (!link.isShowUrl()))
					result.add(new Message("Phone number link \"" + link.getDisplayText() + "\" is set to not show URL" + extraMessage, person, Message.MessageType.WARNING));

				// tel links shouldn't have a "/" right after the scheme
				if (!validateLinkStart(link.getUrl(), "tel:"))
					result.add(new Message("Phone number link \"" + link.getDisplayText() + "\" starts with a /" + extraMessage, person, Message.MessageType.WARNING));
			}

			FamilyTreeUtil.validateCommentFieldValue("Notes", link.getNotes(), "link \"" + link.getDisplayText() + "\"" + extraMessage, person, result);
		}

		return result;
	}

	/**
	 * Checks the character right after the scheme. "mailto:/a" has length 9 and charAt(7) is '/',
	 * so it fails. A null URL, or one no longer than the scheme, passes.
	 */
	private boolean validateLinkStart(String url, String expectedStart)
	{
		if (url == null)
			return true;
		if (url.length() <= expectedStart.length())
			return true;
		return url.charAt(expectedStart.length()) != '/';
	}
}
