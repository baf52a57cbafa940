/*
 * Turns old per-report OLAP presets held inside StoreReportManagerSetupList entities into
 * standalone OlapReportSetting entities. For each setup list, the DISHESREPORT and
 * TRANSACTIONREPORT entries are converted and then removed from the list, which is saved back.
 * Each preset's layoutXML is parsed once with XPath. It yields the row, column and data-area field
 * lists and a map of field filters, the last decoded from a comma-separated typed array string.
 */
package resto.db.upgrade.script.v1_5;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.Node;

import resto.RestoException;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.XmlUtil;

@SuppressWarnings({"SpringJavaAutowiredMembersInspection", "UnusedDeclaration"})
public class MigrateOlapReportPresets extends UpgradeScript {
    // Area names matched against each field's Area property: the row and column areas become
    // grouping fields and the data area becomes aggregate fields.
    private static final String ROW_AREA = "RowArea";
    private static final String COL_AREA = "ColumnArea";
    private static final String DATA_AREA = "DataArea";
    // Parses DateTime filter values in the layout's month-first form; they are re-formatted with
    // DateUtils.DATETIME_FORMAT_WITH_SECONDS before storing.
    private static final FastDateFormat LAYOUT_DATE_TIME_FORMAT = FastDateFormat.getInstance("MM/dd/yyyy HH:mm:ss");
    // Four consecutive commas are replaced with this placeholder before splitting, so a comma
    // inside a String value survives the split. The escaped braces make it the literal text
    // {comma} both as replacement and as pattern, and String values turn it back into one comma.
    private static final String COMMA_REPLACEMENT = "\\{comma\\}";
    private static final Pattern COMMA_REPLACEMENT_PATTERN = Pattern.compile(COMMA_REPLACEMENT);

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> storeReportManagerSetupList = dao.loadAll("StoreReportManagerSetupList");

        for (XMLEntity setupList : storeReportManagerSetupList) {
            // Edits a copy of the list map while iterating over a second copy, so entries can be
            // removed inside the loop without a ConcurrentModificationException; the edited copy
            // is written back after the loop.
            Map<XMLValue, XMLValue> setupListMap = Maps.newHashMap(setupList.getProperty("list").getMapValue());
            for (Map.Entry<XMLValue, XMLValue> setupListEntry : Maps.newHashMap(setupListMap).entrySet()) {
                String keyString = setupListEntry.getKey().getStringValue();
                if ("DISHESREPORT".equals(keyString)) {
                    XMLValue salesReportPresets = setupListEntry.getValue();
                    migratePresets(salesReportPresets.getMapValue(), "salesOlapConfig");
                    // Migrated entries leave the setup list; any other report key is kept
                    // unchanged.
                    setupListMap.remove(setupListEntry.getKey());
                } else if ("TRANSACTIONREPORT".equals(keyString)) {
                    XMLValue transactionsReportPresets = setupListEntry.getValue();
                    migratePresets(transactionsReportPresets.getMapValue(), "transactionsOlapConfig");
                    setupListMap.remove(setupListEntry.getKey());
                }
            }
            setupList.getProperty("list").setMapValue(setupListMap);
            // Every setup list is updated, even one that held neither key.
            dao.update(setupList);
        }
    }

    // Creates and saves one OlapReportSetting per entry, using the entry key as the preset name
    // and a fresh Guid as its id. Saves happen one by one, before the caller updates the setup
    // list.
    private void migratePresets(Map<XMLValue, XMLValue> salesReportPresets, String reportId) throws Exception {
        for (Map.Entry<XMLValue, XMLValue> entry : salesReportPresets.entrySet()) {
            XMLValue oldPreset = entry.getValue();

            XMLEntity newPreset = XMLEntity.newEntity("OlapReportSetting", Guid.next());
            newPreset.createProperty("reportId").setStringValue(reportId);
            newPreset.createProperty("name").setStringValue(entry.getKey().getStringValue());
            XMLValue user = oldPreset.getProperty("userCreator");
            XMLValue owner = newPreset.createProperty("owner");
            // A null userCreator gives a null owner; otherwise the owner references the creator's
            // Guid.
            if (user.isNull()) {
                owner.makeNull();
            } else {
                owner.setReferenceValue(user.getGuidValue(), null);
            }
            newPreset.createProperty("isShared").setBooleanValue(oldPreset.getProperty("isShared").getBooleanValue());

            // Заполним дополнительные поля исходя из тега layoutXML
            Document layoutDocument = XmlUtil.parseXml(oldPreset.getProperty("layoutXML").getText());
            newPreset.createProperty("groupByRowFields").setCollectionValue(getFieldsInArea(layoutDocument, ROW_AREA));
            newPreset.createProperty("groupByColFields").setCollectionValue(getFieldsInArea(layoutDocument, COL_AREA));
            newPreset.createProperty("aggregateFields").setCollectionValue(getFieldsInArea(layoutDocument, DATA_AREA));
            newPreset.createProperty("filters").setMapValue(getFilters(layoutDocument));

            getXmlDao().save(newPreset);
        }
    }

    // Returns the FieldName text of every field whose Area property equals area, each wrapped as
    // an "i" item, in document order; an area with no fields gives an empty list.
    private static Collection<XMLValue> getFieldsInArea(Document layoutDocument, String area) {
        Collection<XMLValue> result = Lists.newArrayList();
        String xPath = String.format(
                "/*/property[@name='Fields']/property/property[@name='Area' and .='%s']/../property[@name='FieldName']/node()",
                area);
        for (Object node : layoutDocument.selectNodes(xPath)) {
            result.add(XMLValue.fromInnerXml(((Node) node).getText(), "i"));
        }
        return result;
    }

    // Maps each field name, as a "k" value, to its filter criteria for every field whose
    // FilterValues/Values is not exactly '~Xtra#Array0, '. The trailing ../.. climbs from the
    // Values property back to the field property. Each matched field needs FieldName, FilterType
    // and Values text, because selectSingleNode returns null when nothing matches. A repeated
    // field name keeps the later criteria.
    private static Map<XMLValue, XMLValue> getFilters(Document layoutDocument) throws Exception {
        Map<XMLValue, XMLValue> filters = Maps.newHashMap();
        String xPath = "/*/property[@name='Fields']/property/property[@name='FilterValues']" +
                "/property[@name='Values' and .!='~Xtra#Array0, ']/../..";
        for (Object item : layoutDocument.selectNodes(xPath)) {
            Node node = (Node) item;
            String fieldName = node.selectSingleNode("property[@name='FieldName']/node()").getText();
            String filterType = node.selectSingleNode("property[@name='FilterValues']/property[@name='FilterType']/node()").getText();
            String valuesString = node.selectSingleNode("property[@name='FilterValues']/property[@name='Values']/node()").getText();
            filters.put(XMLValue.fromInnerXml(fieldName, "k"), convertFilterValuesToFilterCriteria(filterType, valuesString));
        }
        return filters;
    }

    // Example: '~Xtra#Array2, String, abc, Int32, 5' loses its prefix and splits into 2, String,
    // abc, Int32, 5. Count is then 2, and the values are "abc" as java.lang.String and "5" as
    // java.lang.Integer. Values go into a HashSet, so duplicates collapse and order is lost.
    private static XMLValue convertFilterValuesToFilterCriteria(String filterType, String valuesString) throws Exception {
        Collection<XMLValue> values = Sets.newHashSet();

        // Выделяем параметры
        UnmodifiableIterator<String> iterator = Iterators.forArray(
                valuesString.replaceFirst("~Xtra#Array", "")
                        .replaceAll(",,,,", COMMA_REPLACEMENT)
                        .split("(?<!,),{1,2}(?!,) ?"));
        // The separator regex takes one or two commas that touch no other comma, plus an optional
        // space, so a run of three commas is never split.
        try {
            // The first token is the element count; the loop stops after that many values or when
            // tokens run out.
            int count = Integer.valueOf(iterator.next());
            while (count > 0 && iterator.hasNext()) {
                count--;
                String type = iterator.next();
                String javaType = null;
                String value = null;
                // Object is followed by the real type name; only names starting with
                // System.Decimal get a Java type, and the value token comes after the name.
                if ("Object".equals(type)) {
                    type = iterator.next();
                    if (type.startsWith("System.Decimal")) {
                        javaType = "java.math.BigDecimal";
                    }
                } else if (Sets.newHashSet("Int32", "Int64", "Integer").contains(type)) {
                    javaType = "java.lang.Integer";
                } else if ("DateTime".equals(type)) {
                    javaType = "java.util.Date";
                    // DateTime consumes its own value token; a ParseException propagates out of
                    // the migration.
                    Date date = LAYOUT_DATE_TIME_FORMAT.parse(iterator.next());
                    value = DateUtils.DATETIME_FORMAT_WITH_SECONDS.format(date);
                } else if ("String".equals(type)) {
                    javaType = "java.lang.String";
                    // String.split drops trailing empty tokens, so an empty String value at the
                    // very end has no token and becomes "".
                    value = iterator.hasNext() ?
                            COMMA_REPLACEMENT_PATTERN.matcher(iterator.next()).replaceAll(",") : "";
                }
                // Integer, Object and unsupported types consume their value token here.
                if (value == null) {
                    value = iterator.next();
                }
                // A type left without a Java type stops the conversion here, after its value token
                // was read.
                if (javaType == null) {
                    throw Exceptions.illegalArgument("Unsupported filter value type in PivotGrid layout: %s. Value ignored.", type);
                }
                values.add(XMLValue.fromInnerXmlWithConcreteType(value, "i", javaType));
            }
        } catch (NoSuchElementException nSEE) {
            throw RestoException.wrap(nSEE).format(
                    "Filtering value expected but not found for filter type %s in string (%s)",
                    filterType, valuesString);
        }

        XMLValue filterCriteria = XMLValue.newEmptyValue("v");
        // Only filterType "Excluded" gives an exclude criteria; every other type becomes an
        // include criteria.
        filterCriteria.setConcreteClassName(
                ("Excluded".equals(filterType)) ? "FilterExcludeValuesCriteria" : "FilterIncludeValuesCriteria");
        filterCriteria.createProperty("values").setCollectionValue(values);
        return filterCriteria;
    }
}
