package resto.xml;

import java.io.StringReader;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.jetbrains.annotations.NotNull;

/**
 * StAX readers over stored XML text that tolerate characters XML 1.0 does not allow (such text
 * can be found in old data): those characters are dropped before parsing.
 */
public final class XmlInputStreamFactory {

    /**
     * Shared by every reader and set up once.
     */
    private static final XMLInputFactory FACTORY = createFactory();

    private XmlInputStreamFactory() {
    }

    private static XMLInputFactory createFactory() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // DTDs and external entities are off, so the text cannot make the parser read other files
        // or URLs.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }

    /** An event reader over the XML text without its characters that are illegal in XML 1.0. */
    @NotNull
    public static XMLEventReader createFilteredReader(@NotNull String xml) throws XMLStreamException {
        return FACTORY.createXMLEventReader(new StringReader(removeIllegalChars(xml)));
    }

    private static String removeIllegalChars(String xml) {
        StringBuilder result = null;
        for (int i = 0; i < xml.length(); ) {
            // Works on code points, not chars, so a valid surrogate pair above 0xFFFF is kept
            // whole while a lone surrogate is dropped.
            int c = xml.codePointAt(i);
            int next = i + Character.charCount(c);
            // The XML 1.0 Char ranges: tab, LF, CR, and everything from 0x20 except surrogates and
            // 0xFFFE–0xFFFF.
            boolean legal = c == 0x9 || c == 0xA || c == 0xD || c >= 0x20 && c <= 0xD7FF
                    || c >= 0xE000 && c <= 0xFFFD || c >= 0x10000 && c <= 0x10FFFF;
            // The builder is created at the first illegal character and gets what came before it.
            // Text without illegal characters is returned as the same string.
            if (!legal && result == null) {
                result = new StringBuilder(xml.length()).append(xml, 0, i);
            } else if (legal && result != null) {
                result.append(xml, i, next);
            }
            i = next;
        }
        return result == null ? xml : result.toString();
    }
}
