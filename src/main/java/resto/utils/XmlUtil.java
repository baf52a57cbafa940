package resto.utils;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;

/**
 * XML helpers over dom4j.
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    /** Parses XML text; document type declarations and external entities are not processed. */
    @NotNull
    public static Document parseXml(@NotNull String xml) {
        try {
            // createDefault() turns off DTDs and external entities.
            return SAXReader.createDefault().read(new StringReader(xml));
        } catch (DocumentException e) {
            // The parser's message goes into the text and the parser's exception is kept as the
            // cause.
            throw new RestoException(String.format("Cannot parse XML: %s", e.getMessage()), e);
        }
    }
}
