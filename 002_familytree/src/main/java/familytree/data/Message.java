/*
 * Models a message that may be tied to a person, with a severity, a display lifetime and on-screen
 * geometry. On creation the message is moved to the person's split top person, and unless that
 * person suppresses the resolved text, the person and its split down person are marked with an
 * error or warning. A placeholder in the text is resolved to the person's display name on demand.
 * A changed flag is raised by creation and by edits and is cleared by clearMessageChanged.
 * Equality depends only on the text and the identity of the person.
 */
package familytree.data;

import java.util.List;

public class Message
{
	public enum MessageType
	{
		ERROR,
		WARNING,
		INFO
	}

	private String message;

	private Person person;

	private MessageType messageType;

	/**
	 * Set from the constant for the message type on creation, setMessage and redisplay; hide sets
	 * it to zero.
	 */
	private int timeToLive;

	private int x;

	private int y;

	private int width;

	/**
	 * Marks a height that has not been measured yet; set at construction and again by redisplay.
	 */
	public static final int HEIGHT_NOT_SET = -1;

	private int height;

	/**
	 * True after creation or any change of text, person or type; cleared by clearMessageChanged.
	 */
	private boolean messageChanged;

	/**
	 * Joins the resolved texts with newlines, adding "!!!" after errors and "!" after warnings;
	 * for example, an error "a" followed by an info "b" gives "a!!!", a newline, then "b".
	 */
	public static String messagesToString(List<Message> messages)
	{
		StringBuilder sb = new StringBuilder();

		for (Message m : messages) {
			if (sb.length() > 0) {
				sb.append("\n");
			}

			String s = m.getMessagePersonReplaced();

			sb.append(s);

			switch (m.getMessageType()) {
			case ERROR:
				sb.append("!!!");
				break;
			case WARNING:
				sb.append("!");
				break;
			case INFO:
				break;
			default:
				throw new RuntimeException("Unknown message type: " +
					m.getMessageType());
			}
		}

		return sb.toString();
	}

	/**
	 * Newlines and overlong text are only reported on standard error, not rejected. The person is
	 * redirected before flagging, so the split top person is the one marked.
	 */
	public Message(String pmessage, Person pperson, MessageType pMessageType)
	{
		message = pmessage;
		person = pperson;
		if (person != null) {
			if (person.getSplitTopPerson() != null) {
				person = person.getSplitTopPerson();
			}
		}
		messageType = pMessageType;
		height = HEIGHT_NOT_SET;

		messageChanged = true;

		if (pmessage.contains("\n")) {
			System.err.println("pmessage.contains(\"\\n\") " + pmessage);
		}

		if (pmessage.length() > FamilyTreeConstants.MAX_MESSAGE_TEXT_LENGTH) {
			System.err.println(
				"pmessage.length() > FamilyTreeConstants.MAX_MESSAGE_TEXT_LENGTH " +
				pmessage);
		}

		updateTimeToLive();
		updateWarningError();
	}

	/**
	 * Suppression is checked against the text with the placeholder already replaced; INFO marks
	 * nothing.
	 */
	public void updateWarningError()
	{
		if (person == null) {
			return;
		}

		String message2 = getMessagePersonReplaced();

		if (person.isSuppressed(message2)) {
			return;
		}

		switch (messageType) {
		case ERROR:
			person.setError(true);
			if (person.getSplitDownPerson() != null) {
				person.getSplitDownPerson().setError(true);
			}
			break;
		case WARNING:
			person.setWarning(true);
			if (person.getSplitDownPerson() != null) {
				person.getSplitDownPerson().setWarning(true);
			}
			break;
		case INFO:
			break;
		default:
			throw new RuntimeException("Unknown messageType: " +
				messageType);
		}
	}

	private void updateTimeToLive()
	{
		switch (messageType) {
		case INFO:
			timeToLive = FamilyTreeConstants.MESSAGE_TIME_TO_LIVE_INFO;
			break;
		case WARNING:
			timeToLive = FamilyTreeConstants.MESSAGE_TIME_TO_LIVE_WARNING;
			break;
		case ERROR:
			timeToLive = FamilyTreeConstants.MESSAGE_TIME_TO_LIVE_ERROR;
			break;
		default:
			throw new RuntimeException("Unknown messageType: " +
				messageType);
		}
	}

	/**
	 * Replaces every occurrence of PERSON_REPLACE_STRING with the quoted display name; with no
	 * person, the text is returned unchanged.
	 */
	public String getMessagePersonReplaced()
	{
		String s = message;

		if (person != null) {
			String pName = person.toDisplayString();
			s = s.replace(FamilyTreeConstants.PERSON_REPLACE_STRING, "\"" + pName + "\"");
		}

		return s;
	}

	public String getMessage()
	{
		return message;
	}

	/**
	 * Resets the lifetime so the new text is shown for its full duration; the height is left
	 * unchanged.
	 */
	public void setMessage(String string)
	{
		message = string;
		updateTimeToLive();
		messageChanged = true;
	}

	public void redisplay()
	{
		height = HEIGHT_NOT_SET;
		updateTimeToLive();
		messageChanged = true;
	}

	public void hide()
	{
		setTimeToLive(0);
	}

	public Person getPerson()
	{
		return person;
	}

	public void setPerson(Person person)
	{
		this.person = person;
		messageChanged = true;
	}

	public MessageType getMessageType()
	{
		return messageType;
	}

	public void setMessageType(MessageType type)
	{
		messageType = type;
		messageChanged = true;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int i)
	{
		timeToLive = i;
	}

	public int getX()
	{
		return x;
	}

	public void setX(int i)
	{
		x = i;
	}

	public int getY()
	{
		return y;
	}

	public void setY(int i)
	{
		y = i;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int i)
	{
		width = i;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int i)
	{
		height = i;
	}

	public boolean isChanged()
	{
		return messageChanged;
	}

	public void clearMessageChanged()
	{
		messageChanged = false;
	}

	/**
	 * Type and geometry are ignored. Persons are compared by reference, which matches the identity
	 * hash used in hashCode.
	 */
	@Override
	public boolean equals(Object o)
	{
		if ((o instanceof Message) == false) {
			return false;
		}

		Message m = (Message)o;

		if (this.message.equals(m.message) == false) {
			return false;
		}

		if (this.person != m.person) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		return 31 * message.hashCode() + System.identityHashCode(person);
	}

	@Override
	public String toString()
	{
		return message;
	}
}
