package arcommon.persistens;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.core.util.HierarchicalStreams;
import com.thoughtworks.xstream.core.util.Primitives;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.thoughtworks.xstream.security.AnyTypePermission;

import arcommon.exception.ExceptionUtil;
import arcommon.xml.XmlDeserializerMapper;

/**
 * Stand-in for the maker's private library class, written from this project's callers: saves and loads object
 * graphs as field-based XML (through XStream, calling the no-arg constructors and keeping shared references) and
 * in Java serialization (the old format).
 */
public class SerializableUtil {

	private static final XStream xstream = createXStream();

	private static XStream createXStream() {
		XStream xstream = new XStream(new PureJavaReflectionProvider()) {
			@Override
			protected MapperWrapper wrapMapper(MapperWrapper next) {
				return new MapperWrapper(next) {
					@Override
					public String realMember(@SuppressWarnings("rawtypes") Class type, String serialized) {
						return super.realMember(type, XmlDeserializerMapper.fieldName(type, serialized));
					}
				};
			}
		};
		xstream.addPermission(AnyTypePermission.ANY);
		xstream.setMode(XStream.ID_REFERENCES);
		xstream.ignoreUnknownElements();
		xstream.registerConverter(new ListWithFieldsConverter(xstream.getMapper(), xstream.getReflectionProvider()));
		return xstream;
	}

	/** The object in the XML file, or null (the error printed) if the file can't be read. */
	public static Object loadObjectFromFileAsXml(String fileName) {
		try (Reader reader = Files.newBufferedReader(Paths.get(fileName), StandardCharsets.UTF_8)) {
			return xstream.fromXML(reader);
		} catch (IOException | XStreamException e) {
			ExceptionUtil.printException(e);
			return null;
		}
	}

	/** Writes the object as XML; missing folders are created. */
	public static void saveObjectToFileAsXML(String fileName, Object object) {
		new File(fileName).getAbsoluteFile().getParentFile().mkdirs();
		try (Writer writer = Files.newBufferedWriter(Paths.get(fileName), StandardCharsets.UTF_8)) {
			writer.write(toXml(object));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Null when the file can't be read, as for the XML form. */
	public static Object loadObjectFromFile(String fileName) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(fileName))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			ExceptionUtil.printException(e);
			return null;
		}
	}

	public static void saveObjectToFile(String fileName, Object object) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileName))) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static String toXml(Object object) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xstream.toXML(object);
	}

	/**
	 * Writes a subclass of ArrayList (PersonList, LinkList) as its own fields followed by its items, and reads it
	 * back through its no-arg constructor, setting the fields and adding the items with add().
	 */
	private static class ListWithFieldsConverter implements Converter {

		private final Mapper mapper;
		private final ReflectionProvider reflectionProvider;

		ListWithFieldsConverter(Mapper mapper, ReflectionProvider reflectionProvider) {
			this.mapper = mapper;
			this.reflectionProvider = reflectionProvider;
		}

		@Override
		public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
			return type != null && type != ArrayList.class && ArrayList.class.isAssignableFrom(type);
		}

		@Override
		public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
			for (Field field : fields(source.getClass())) {
				Object value = get(field, source);
				if (value == null)
					continue;
				writer.startNode(field.getName());
				if (value.getClass() != declaredClass(field))
					writer.addAttribute("class", mapper.serializedClass(value.getClass()));
				context.convertAnother(value);
				writer.endNode();
			}
			writer.startNode("items");
			for (Object item : (List<?>) source) {
				writer.startNode(mapper.serializedClass(item.getClass()));
				context.convertAnother(item);
				writer.endNode();
			}
			writer.endNode();
		}

		@Override
		@SuppressWarnings("unchecked")
		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			List<Object> list = (List<Object>) reflectionProvider.newInstance(context.getRequiredType());
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				if (reader.getNodeName().equals("items")) {
					while (reader.hasMoreChildren()) {
						reader.moveDown();
						list.add(context.convertAnother(list, HierarchicalStreams.readClassType(reader, mapper)));
						reader.moveUp();
					}
				} else {
					String fieldName = XmlDeserializerMapper.fieldName(list.getClass(), reader.getNodeName());
					for (Field field : fields(list.getClass()))
						if (field.getName().equals(fieldName)) {
							String className = reader.getAttribute("class");
							Class<?> type = className == null ? declaredClass(field) : mapper.realClass(className);
							set(field, list, context.convertAnother(list, type));
						}
				}
				reader.moveUp();
			}
			return list;
		}

		private Class<?> declaredClass(Field field) {
			Class<?> type = field.getType();
			return type.isPrimitive() ? Primitives.box(type) : mapper.defaultImplementationOf(type);
		}

		/** The stored fields of the classes between ArrayList and type. */
		private static List<Field> fields(Class<?> type) {
			List<Field> fields = new ArrayList<>();
			for (Class<?> c = type; c != ArrayList.class; c = c.getSuperclass())
				for (Field field : c.getDeclaredFields())
					if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
						field.setAccessible(true);
						fields.add(field);
					}
			return fields;
		}

		private static Object get(Field field, Object object) {
			try {
				return field.get(object);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		private static void set(Field field, Object object, Object value) {
			try {
				field.set(object, value);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
