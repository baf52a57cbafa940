package resto.db.upgrade.script.v8_6;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Добавить тип транзакции "Возврат, проведенный в кассу" ко всем фильтрам по типу транзакции INCOMING_RETURNED_INVOICE в аналитических отчетах
 */
public class OlapReportSettingsIrinvgTransactionTypeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // перед апгрейдом необходимо добавить в список рассылки классы
        if (isReplicatingRMS())
            addForcedReplicationClass("OlapReportSetting");

        for (XMLEntity olapReportSetting : getXmlDao().iterateAll("OlapReportSetting")) {
            // не всегда существует поле filters (не обязательно иметь фильтры)
            if (olapReportSetting.tryGetProperty("filters") == null) {
                continue;
            }

            // признак, фиксирующий необходимость сохранения настроек в БД
            boolean changed = false;

            // The criteria objects are edited in place inside the stored map, so changes reach the
            // entity without replacing the map.
            Map<XMLValue, XMLValue> filters = olapReportSetting.getProperty("filters").getMapValue();
            for (Map.Entry<XMLValue, XMLValue> filter : filters.entrySet()) {
                XMLValue filterType = filter.getKey();
                XMLValue filterCriteria = filter.getValue();
                if (!"TransactionType".equals(filterType.getStringValue())) {
                    // пока что нас интересуют только фильтры с полем "Тип транзакции"
                    continue;
                }

                if ("FilterExcludeValuesCriteria".equals(filterCriteria.getConcreteClassName())
                        || "FilterIncludeValuesCriteria".equals(filterCriteria.getConcreteClassName())) {
                    // фильтры категории значений в заданном формате являются "коллекционными", сразу проверим, действительно ли это так
                    List<XMLValue> types = filterCriteria.tryGetProperty("values") != null
                            ? new ArrayList<>(filterCriteria.getProperty("values").getCollectionValue())
                            : Collections.emptyList();

                    // есть ли в списке значений INCOMING_RETURNED_INVOICE ?
                    if (types.stream().anyMatch(type -> "INCOMING_RETURNED_INVOICE".equals(type.getStringValue()))) {
                        // тогда добавляем новое значение INCOMING_RETURNED_INVOICE_RETURN_GOOD
                        types.add(createTypeXmlCollectionItem("INCOMING_RETURNED_INVOICE_RETURN_GOOD"));
                        filterCriteria.getProperty("values").setCollectionValue(types);
                        changed = true;
                        continue;
                    }
                } else if ("FilterSingleValueCriteria".equals(filterCriteria.getConcreteClassName())) {
                    // A single-value criterion with any other value is left as it is.
                    XMLValue type = filterCriteria.tryGetProperty("value");
                    if (type != null && "INCOMING_RETURNED_INVOICE".equals(type.getStringValue())) {
                        // "FilterSingleValueCriteria" обязан быть дополнен при помощи "FilterIncludeValuesCriteria"

                        // создадим коллекцию из двух типов транзакций в фильтре
                        List<XMLValue> types = new ArrayList<>();
                        types.add(createTypeXmlCollectionItem("INCOMING_RETURNED_INVOICE"));
                        types.add(createTypeXmlCollectionItem("INCOMING_RETURNED_INVOICE_RETURN_GOOD"));

                        // преобразуем "FilterSingleValueCriteria" в "FilterIncludeValuesCriteria"
                        filterCriteria.setConcreteClassName("FilterIncludeValuesCriteria");

                        // очищаем явным образом поле "value" в filterCriteria
                        filterCriteria.deleteProperty("value");

                        // снова задаём поле "values" с правильным типом транзакции
                        filterCriteria.createProperty("values").setCollectionValue(types);

                        changed = true;
                        continue;
                    }
                }

                // не нашли требуемое значение, "внешний" цикл может продолжаться
            }

            // The entity is saved only when some filter actually changed.
            if (changed) {
                // если были сделаны изменения в настройках, сохраним их
                getXmlDao().update(olapReportSetting);
            }
        }
    }

    @NotNull
    private static XMLValue createTypeXmlCollectionItem(@NotNull String typeStringValue) {
        XMLValue newItem = XMLValue.fromInnerXml(typeStringValue, "i");
        newItem.setConcreteClassName("TransactionType");
        return newItem;
    }

}
