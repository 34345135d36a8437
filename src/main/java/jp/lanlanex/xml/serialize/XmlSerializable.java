package jp.lanlanex.xml.serialize;

import com.telvifen.serialize.IXmlSerializable;
import com.telvifen.serialize.XmlReader;
import com.telvifen.serialize.XmlSerializeException;
import com.telvifen.serialize.XmlWriter;

import org.jdom.Element;

/**
 * A class that writes and reads its whole state itself, by name, into the element the archiver
 * gives it (see {@link XmlSerializer}). The archiver reaches it as an {@link IXmlSerializable}.
 */
public interface XmlSerializable extends IXmlSerializable {

    void read(SerializeReader reader, Element element) throws SerializeException;

    void write(SerializeWriter writer, Element element);

    @Override
    default void serialize(Element self, XmlWriter writer) {
        // A new wrapper is made on each call, so no state carries over between elements.
        write(new SerializeWriter(writer), self);
    }

    @Override
    default void deserialize(Element self, XmlReader reader) throws XmlSerializeException {
        try {
            read(new SerializeReader(reader), self);
        } catch (SerializeException e) {
            // The archiver's checked exception is thrown, with the SerializeException kept as the
            // cause.
            throw new XmlSerializeException(e);
        }
    }
}
