/*
 * Creates and saves a shared OlapReportSetting named ChargedBonuses under the salesOlapConfig
 * report id. Its rows are grouped by department, open date, bonus type, bonus card number and
 * order number, and it aggregates the dish discount sum and the bonus sum. Filters and column
 * grouping start empty. The owner is set to the CafeSetup administrator when that property exists;
 * otherwise the setting is saved with no owner.
 */
package resto.db.upgrade.script.v2_0;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Конфигурация OLAP-отчета "Начислено бонусов" для владельца (администратора ресторана)
 */
@SuppressWarnings("ALL")
public class CreateChargedBonusesOlapReportUpgrade extends UpgradeScript {

    /**
     * Wraps each field name as the inner XML of an 'i' element, which is the item form both
     * collection properties below use.
     */
    private static final Function<String, XMLValue> FUNCTION_TO_COLLECTION_ITEM = new Function<String, XMLValue>() {
        public XMLValue apply(String from) {
            return XMLValue.fromInnerXml(from, "i");
        }
    };

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntity e = XMLEntity.newEntity("OlapReportSetting", Guid.next());

        // строки по горизонтали
        final List<String> groupByRows = Lists.newArrayList(
                "Department",
                "OpenDate",
                "Bonus.Type",
                "Bonus.CardNumber",
                "OrderNum"
        );
        // Lists.transform returns a lazy view, so the wrapper function runs when
        // setCollectionValue reads the items.
        e.createProperty("groupByRowFields").setCollectionValue(
                Lists.transform(groupByRows, FUNCTION_TO_COLLECTION_ITEM));

        // агрегируемые колонки
        final List<String> aggregateFields = Lists.newArrayList(
                "DishDiscountSumInt",
                "Bonus.Sum"
        );
        e.createProperty("aggregateFields").setCollectionValue(
            Lists.transform(aggregateFields, FUNCTION_TO_COLLECTION_ITEM));

        // расшариваем на всех
        e.createProperty("isShared").setBooleanValue(true);

        // системное название
        e.createProperty("systemName").setStringValue("ChargedBonuses");

        e.createProperty("reportId").setStringValue("salesOlapConfig");
        e.createProperty("filters").setMapValue(Maps.<XMLValue, XMLValue>newHashMap());
        e.createProperty("groupByColFields").setCollectionValue(Lists.<XMLValue>newArrayList());

        // владелец - администратор текущей фирмы
        final XMLEntity cafeSetup = getXmlDao().loadSingleton("CafeSetup");
        if (cafeSetup.hasProperty("administrator")) {
            e.createProperty("owner").setGuidValue(cafeSetup.getProperty("administrator").getGuidValue());
        }
        getXmlDao().save(e);
    }
}
