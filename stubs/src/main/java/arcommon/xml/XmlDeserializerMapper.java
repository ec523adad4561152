package arcommon.xml;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's private library class, written from this project's callers: old field names in saved
 * XML that are read into renamed fields.
 */
public class XmlDeserializerMapper {

	private static final Map<String, String> renames = new HashMap<>();

	public static void addFieldRenameMapping(Class<?> cls, String oldFieldName, String newFieldName) {
		renames.put(cls.getName() + "." + oldFieldName, newFieldName);
	}

	/** The field that an element named elementName of class cls (or a superclass) is read into. */
	public static String fieldName(Class<?> cls, String elementName) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			String newFieldName = renames.get(c.getName() + "." + elementName);
			if (newFieldName != null)
				return newFieldName;
		}
		return elementName;
	}
}
