/*
 * Corrects the type column of entity rows so it matches the cls attribute on the root element of
 * each row's XML. Each XML is read with a streaming reader only as far as its first start element.
 * Mismatches are collected as (className, id) pairs, and all changes are written in one batch
 * update at the end. Rows whose root has no cls attribute keep their stored type.
 */
package resto.db.upgrade.script.v1_4;

import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.xml.XmlInputStreamFactory;

public class UpgradePersistedEntitiesTypes extends UpgradeScript {
    
    public UpgradePersistedEntitiesTypes() {
        super("UpgradePersistedEntitiesTypes");
    }

    @Override
    public void runUpgradeScript() throws SQLException, XMLStreamException {
        List<Object[]> rows = DBUtil.executeQuery(getConnection(), "select id, type, xml from entity");
        ArrayList<Object[]> argsList = Lists.newArrayList();
        
        for (Object[] row : rows) {
            Guid id = Guid.parseUUID((String) row[0]);
            String rootClassName = (String) row[1];
            String xml = (String) row[2];
            
            XMLEventReader eventReader = XmlInputStreamFactory.createFilteredReader(xml);
            XMLEvent event;
            // Skips prolog events such as the XML declaration, comments and whitespace until the
            // first start element, which is the root.
            do {
                event = eventReader.nextEvent();
            } while (event.getEventType() != XMLStreamConstants.START_ELEMENT);
            
            StartElement startElement = (StartElement) event;
            Attribute clsAttribute = startElement.getAttributeByName(new QName("cls"));
            String className = clsAttribute != null ? clsAttribute.getValue() : null;
            
            // The reader is closed once the root attribute is read, so the rest of the document is
            // never parsed.
            eventReader.close();
            
            if (className != null && !className.equals(rootClassName)) {
                log().info("Changing entity with id '" + id + "' type from " + rootClassName + " to " + className);
                // Argument order must match the placeholders of the batch update: type first, then
                // id.
                argsList.add(new Object[]{ className, id });
            }
        }
        
        if (!argsList.isEmpty()) {
            log().info("Changing types of " + argsList.size() + " entities");
            DBUtil.prepareAndExecuteBatch(getConnection(), "update entity set type=? where id=?", argsList);
        }
    }
}
