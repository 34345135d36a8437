package jp.lanlanex.stream.binary;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.lanlanex.framework.ID;

/**
 * Writes values in the binary format that {@link BinaryReader} reads: each object is a tag byte
 * followed by its data (see {@link BinaryReader} for the tags).
 */
public class BinaryWriter {
	private final DataOutputStream out;

	public BinaryWriter(OutputStream out) {
		this.out = new DataOutputStream(out);
	}

	public void writeBoolean(boolean v) throws IOException {
		out.writeBoolean(v);
	}

	public void writeInt(int v) throws IOException {
		out.writeInt(v);
	}

	public void writeDouble(double v) throws IOException {
		out.writeDouble(v);
	}

	/**
	 * Writes null, a boxed number or boolean, a string, a double or int array, an object array,
	 * an {@link ID} or a {@link BinarySerializable}.
	 */
	public void writeObject(Object o) throws Exception {
		// The order of the tests decides the tag: an object that is both an ID and
		// BinarySerializable is written as an ID.
		if (o == null) {
			out.writeByte(BinaryReader.NULL);
		} else if (o instanceof Boolean) {
			out.writeByte(BinaryReader.BOOLEAN);
			out.writeBoolean((Boolean) o);
		} else if (o instanceof Integer) {
			out.writeByte(BinaryReader.INT);
			out.writeInt((Integer) o);
		} else if (o instanceof Double) {
			out.writeByte(BinaryReader.DOUBLE);
			out.writeDouble((Double) o);
		} else if (o instanceof String) {
			out.writeByte(BinaryReader.STRING);
			// writeUTF throws for a string longer than 65535 encoded bytes.
			out.writeUTF((String) o);
		} else if (o instanceof double[]) {
			double[] a = (double[]) o;
			out.writeByte(BinaryReader.DOUBLE_ARRAY);
			out.writeInt(a.length);
			for (double v : a) out.writeDouble(v);
		} else if (o instanceof int[]) {
			int[] a = (int[]) o;
			out.writeByte(BinaryReader.INT_ARRAY);
			out.writeInt(a.length);
			for (int v : a) out.writeInt(v);
		} else if (o instanceof Object[]) {
			Object[] a = (Object[]) o;
			out.writeByte(BinaryReader.OBJECT_ARRAY);
			// The component type name lets the reader rebuild the same array type, so String[]
			// stays String[], not Object[].
			out.writeUTF(a.getClass().getComponentType().getName());
			out.writeInt(a.length);
			// Each element is written with its own tag, so null elements survive.
			for (Object v : a) writeObject(v);
		} else if (o instanceof ID) {
			out.writeByte(BinaryReader.ID_VALUE);
			// The concrete class is stored, so the reader needs that class to have a public String
			// constructor.
			out.writeUTF(o.getClass().getName());
			out.writeUTF(((ID) o).getId());
		} else if (o instanceof BinarySerializable) {
			out.writeByte(BinaryReader.SERIALIZABLE);
			// The class name comes before the fields because the reader creates the object from
			// it, then calls readV1.
			out.writeUTF(o.getClass().getName());
			((BinarySerializable) o).writeV1(this);
		} else {
			throw new IOException("not writable : " + o.getClass().getName());
		}
	}

	/**
	 * Flushes the wrapped stream; no write flushes by itself.
	 */
	public void flush() throws IOException {
		out.flush();
	}
}
