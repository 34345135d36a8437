/*
 * Decodes the tagged format that BinaryWriter produces. readObject reads one tag byte and picks a
 * decoder. It recurses for each object array element and hands SERIALIZABLE objects to their own
 * readV1, which reads their fields back through this reader's primitive methods. Classes named in
 * the stream are loaded by name through this class's loader.
 */
package jp.lanlanex.stream.binary;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;

import jp.lanlanex.framework.ID;

/**
 * Reads the values {@link BinaryWriter} writes.
 */
public class BinaryReader {
	/**
	 * Tag bytes shared with BinaryWriter; changing a value makes data written before unreadable.
	 */
	static final int NULL = 0, BOOLEAN = 1, INT = 2, DOUBLE = 3, STRING = 4, DOUBLE_ARRAY = 5,
			INT_ARRAY = 6, OBJECT_ARRAY = 7, ID_VALUE = 8, SERIALIZABLE = 9;

	private final DataInputStream in;

	public BinaryReader(InputStream in) {
		this.in = new DataInputStream(in);
	}

	public boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public double readDouble() throws IOException {
		return in.readDouble();
	}

	/** Reads one object written by {@link BinaryWriter#writeObject}. */
	public Object readObject() throws IOException, IllegalAccessException, InstantiationException {
		// Any unknown tag, including a negative one from the signed byte, ends in the default
		// case's IOException.
		int tag = in.readByte();
		switch (tag) {
		case NULL:
			return null;
		case BOOLEAN:
			return in.readBoolean();
		case INT:
			return in.readInt();
		case DOUBLE:
			return in.readDouble();
		case STRING:
			return in.readUTF();
		case DOUBLE_ARRAY: {
			double[] a = new double[in.readInt()];
			for (int i = 0; i < a.length; i++) a[i] = in.readDouble();
			return a;
		}
		case INT_ARRAY: {
			int[] a = new int[in.readInt()];
			for (int i = 0; i < a.length; i++) a[i] = in.readInt();
			return a;
		}
		case OBJECT_ARRAY: {
			// Java evaluates arguments left to right, so the component class name is read before
			// the length, the order the writer uses. The array keeps its component type, so a
			// String[] comes back as a String[].
			Object[] a = (Object[]) Array.newInstance(classOf(in.readUTF()), in.readInt());
			for (int i = 0; i < a.length; i++) a[i] = readObject();
			return a;
		}
		case ID_VALUE: {
			Class<?> c = classOf(in.readUTF());
			String id = in.readUTF();
			// The class is checked before it is constructed, and it needs a public constructor
			// taking the id string.
			if (!ID.class.isAssignableFrom(c)) throw new IOException("not an id class : " + c.getName());
			try {
				return c.getConstructor(String.class).newInstance(id);
			} catch (NoSuchMethodException | InvocationTargetException e) {
				throw new InstantiationException(c.getName() + " : " + e);
			}
		}
		case SERIALIZABLE: {
			Class<?> c = classOf(in.readUTF());
			BinarySerializable o;
			if (!BinarySerializable.class.isAssignableFrom(c)) throw new IOException("not serializable : " + c.getName());
			try {
				o = (BinarySerializable) c.getConstructor().newInstance();
			} catch (NoSuchMethodException | InvocationTargetException e) {
				throw new InstantiationException(c.getName() + " : " + e);
			}
			// Reads back what the object's writeV1 wrote right after its class name.
			o.readV1(this);
			return o;
		}
		default:
			throw new IOException("unknown tag : " + tag);
		}
	}

	private static Class<?> classOf(String name) throws IOException {
		try {
			// false loads the class without running its static initializers.
			return Class.forName(name, false, BinaryReader.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}
}
