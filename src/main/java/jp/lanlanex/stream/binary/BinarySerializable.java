package jp.lanlanex.stream.binary;

import java.io.IOException;

/**
 * An object written to and read from the binary format by itself. It needs a public no-argument
 * constructor: the reader creates it by its class name, then calls {@link #readV1}.
 */
public interface BinarySerializable {

	/**
	 * Must read exactly what writeV1 wrote, in the same order.
	 */
	void readV1(BinaryReader in) throws IOException, IllegalAccessException, InstantiationException;

	void writeV1(BinaryWriter out) throws Exception;
}
