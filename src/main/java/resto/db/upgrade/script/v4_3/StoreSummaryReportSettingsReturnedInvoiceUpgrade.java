/*
 * Adds RETURNED_INVOICE_COST_AFFECTED to the transaction-type set of every
 * StoreSummaryReportSettings filter that already contains RETURNED_INVOICE. Each settings entity
 * is loaded and its filter property obtained through tryCreateProperty. Where the condition holds,
 * the collection is extended, and every entity is then written back through the DAO.
 */
package resto.db.upgrade.script.v4_3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Добавление типа транзакции "RETURNED_INVOICE_COST_AFFECTED".
 * Устанавливается там, где уже выбрана "RETURNED_INVOICE".
 *
 */
public class StoreSummaryReportSettingsReturnedInvoiceUpgrade extends UpgradeScript {

    public static final String TYPE = "StoreSummaryReportSettings";
    public static final String FILTER_FIELD = "filter";
    public static final String TRANSACTION_TYPES_FIELD = "transactionTypes";

    public static final String TRANSACTION_TYPE = "RETURNED_INVOICE";
    public static final String NEW_TRANSACTION_TYPE = "RETURNED_INVOICE_COST_AFFECTED";

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        // читаем все
        for (XMLEntity storeSummaryReportSettings : dao.loadAll(TYPE)) {
            // в каждом фильтре ищем set<TransactionType>
            XMLValue filters = storeSummaryReportSettings.tryCreateProperty(FILTER_FIELD);
            XMLValue transactionTypes = filters.tryGetProperty(TRANSACTION_TYPES_FIELD);
            // A filter without a transactionTypes property is left as it is, but its entity is
            // still updated below.
            if (transactionTypes != null) {
                List<XMLValue> transactionTypesCollection = transactionTypes.getCollectionValue();

                // если там есть RETURNED_INVOICE но нет нового, добавим
                if (transactionTypesCollection.stream().anyMatch(t -> t.getStringValue().equals(TRANSACTION_TYPE)) &&
                        transactionTypesCollection.stream().noneMatch(t -> t.getStringValue().equals(NEW_TRANSACTION_TYPE))) {
                    // The existing list is copied, extended and assigned back through
                    // setCollectionValue; the noneMatch check keeps a second run from adding a
                    // duplicate entry.
                    Collection<XMLValue> newTransactionTypes = new ArrayList<>(transactionTypesCollection);
                    newTransactionTypes.add(XMLValue.fromInnerXml(NEW_TRANSACTION_TYPE, "i"));
                    transactionTypes.setCollectionValue(newTransactionTypes);
                }
            }
            // сохраняем изменения
            dao.update(storeSummaryReportSettings);
        }
    }
}
