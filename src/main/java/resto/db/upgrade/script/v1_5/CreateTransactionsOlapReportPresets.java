/*
 * Saves two shared OLAP report presets for the transactionsOlapConfig report: a P&L grouped in
 * columns by store and one grouped by department. Both start from createCommonPnLPreset, which
 * sets rows grouped by account group, type and name, sums two fields, and filters
 * Account.GroupEnum to INCOME_EXPENSES. The caller then adds the name and the column grouping
 * before saving. Ids come from Guid.next, so each run saves new presets.
 */
package resto.db.upgrade.script.v1_5;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class CreateTransactionsOlapReportPresets extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // Each preset is built by its own call, so the two saved entities carry separate ids.
        final XMLEntity storesPnLPreset = createCommonPnLPreset();
        storesPnLPreset.createProperty("name").setStringValue("P&L по складам");
        storesPnLPreset.createProperty("groupByColFields").setCollectionValue(
                createStringValuesCollection(Collections.singleton("Store")));
        getXmlDao().save(storesPnLPreset);

        final XMLEntity departmentsPnLPreset = createCommonPnLPreset();
        departmentsPnLPreset.createProperty("name").setStringValue("P&L по подразделениям");
        departmentsPnLPreset.createProperty("groupByColFields").setCollectionValue(
                createStringValuesCollection(Collections.singleton("Department")));
        getXmlDao().save(departmentsPnLPreset);
    }

    /**
     * The returned entity has no name and no groupByColFields yet; the caller must add both before
     * saving.
     */
    private static XMLEntity createCommonPnLPreset() {
        final XMLEntity preset = XMLEntity.newEntity("OlapReportSetting", Guid.next());
        preset.createProperty("reportId").setStringValue("transactionsOlapConfig");
        preset.createProperty("isShared").setBooleanValue(true);

        preset.createProperty("groupByRowFields").setCollectionValue(
                createStringValuesCollection(Lists.newArrayList("Account.Group", "Account.Type", "Account.Name")));
        preset.createProperty("aggregateFields").setCollectionValue(
                createStringValuesCollection(Lists.newArrayList("Sum.ResignedSum", "Sum.PartOfIncome")));

        // The filter is created with an explicit concrete type, and its value property is marked
        // with the java.lang.String class name so the stored text is typed as a string.
        XMLValue filter = XMLValue.fromInnerXmlWithConcreteType("", "v", "FilterSingleValueCriteria");
        XMLValue filterValue = filter.createProperty("value");
        filterValue.setStringValue("INCOME_EXPENSES");
        filterValue.setConcreteClassName(String.class.getName());

        final Map<XMLValue, XMLValue> filterMap = Maps.newHashMap();
        // The map key is a "k" element holding the filtered field name; the value is the filter
        // built above.
        filterMap.put(XMLValue.fromInnerXml("Account.GroupEnum", "k"), filter);
        preset.createProperty("filters").setMapValue(filterMap);

        return preset;
    }

    /**
     * Wraps each string as an "i" element. Collections2.transform returns a lazy view, so copying
     * it into an ArrayList applies the function once per string and detaches the result from the
     * source collection.
     */
    private static Collection<XMLValue> createStringValuesCollection(Collection<String> strings) {
        Collection<XMLValue> result = Collections2.transform(strings, new Function<String, XMLValue>() {
            @Override
            public XMLValue apply(String input) {
                return XMLValue.fromInnerXml(input, "i");
            }
        });
        return Lists.newArrayList(result);
    }
}
