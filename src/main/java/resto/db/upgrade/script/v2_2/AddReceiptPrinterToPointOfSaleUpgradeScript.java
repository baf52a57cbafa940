/*
 * Sets a receiptPrinter reference on each PointOfSale listed by a non-deleted Group, choosing from
 * printers configured around the point of sale's terminal. First it collects per-terminal bill
 * printer overrides from every non-deleted CafeSetup. For each point of sale it then finds the
 * Terminal whose agentId matches its cash register's agentId, and the RestaurantSection listing
 * that terminal. The receipt printer is the section's report printer, else the group's default
 * printer, else the terminal's bill printer, which is the override if one exists and otherwise the
 * section's bill printer. Each point of sale that resolves to a terminal is saved, with a null
 * receipt printer when no candidate exists.
 */
package resto.db.upgrade.script.v2_2;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddReceiptPrinterToPointOfSaleUpgradeScript extends UpgradeScript {

    /**
     * Capitalized values are entity type names passed to the loaders; camel-case values are
     * property names read or written on those entities.
     */
    private static final String CAFE_SETUP_NAME = "CafeSetup";
    private static final String GROUP_NAME = "Group";
    private static final String RESTAURANT_SECTION_NAME = "RestaurantSection";
    private static final String POINT_OF_SALE = "PointOfSale";
    private static final String TERMINAL_NAME = "Terminal";
    private static final String POINTS_OF_SALE_NAME = "pointsOfSale";
    private static final String DEFAULT_PRINTER_NAME = "defaultPrinter";
    private static final String TERMINALS_SETTINGS_NAME = "terminalsSettings";
    private static final String BILL_PRINTERS_BINDINGS_NAME = "billPrintersBindings";
    private static final String BILL_PRINTER_NAME = "billPrinter";
    private static final String REPORT_PRINTER_NAME = "reportPrinter";
    private static final String RECEIPT_PRINTER_NAME = "receiptPrinter";
    private static final String CASH_REGISTER_NAME = "cashRegister";
    private static final String AGENT_ID_NAME = "agentId";
    private static final String TERMINALS_NAME = "terminals";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        // Built once before the loops, so each terminal lookup reads the map instead of reloading
        // CafeSetup entities.
        HashMap<Guid, Guid> terminalBillPrinterOverride = getTerminalToBillPrinter(dao);

        List<XMLEntity> groups = dao.loadAllNotDeleted(GROUP_NAME);
        for (XMLEntity group : groups) {
            if (!group.hasProperty(POINTS_OF_SALE_NAME) || group.isPropertyNull(POINTS_OF_SALE_NAME)) {
                continue;
            }

            // A point of sale listed in two groups is processed once per group. The last group
            // processed decides its receipt printer when that group's default printer is the one
            // chosen.
            HashSet<XMLValue> pointsOfSaleHashSet = new HashSet<>(group.getProperty(POINTS_OF_SALE_NAME).getCollectionValue());
            for (XMLValue pointOfSaleValue : pointsOfSaleHashSet) {
                Guid pointsOfSaleId = pointOfSaleValue.getGuidValue();
                if (pointsOfSaleId == null) {
                    continue;
                }
                XMLEntity pointOfSale = dao.load(POINT_OF_SALE, pointsOfSaleId);
                Guid terminalId = getTerminalIdByPointOfSale(dao, pointOfSale);

                // A point of sale with no cash register, no agentId or no matching terminal is
                // skipped and keeps whatever receiptPrinter it already had.
                if (terminalId == null) {
                    continue;
                }

                // Null when no section lists the terminal. getPrinter then returns null for both
                // section printers, leaving only the group default or the override.
                XMLEntity restaurantSection = getRestaurantSectionByTerminalId(dao, terminalId);

                XMLEntity sectionBillPrinter = getPrinter(dao, restaurantSection, BILL_PRINTER_NAME);

                XMLEntity sectionReportPrinter = getPrinter(dao, restaurantSection, REPORT_PRINTER_NAME);

                XMLEntity groupDefaultPrinter = dao.tryGetXMLEntityProperty(group, DEFAULT_PRINTER_NAME);

                // An override wins over the section bill printer even when tryLoad finds no entity
                // for its id; in that case the bill printer is null.
                XMLEntity terminalBillPrinter = terminalBillPrinterOverride.containsKey(terminalId)
                        ? dao.tryLoad(terminalBillPrinterOverride.get(terminalId)) : sectionBillPrinter;

                XMLEntity terminalReportPrinter = sectionReportPrinter != null ? sectionReportPrinter : groupDefaultPrinter;

                // Example: a section with no reportPrinter, group default P and override B gives
                // P; with no group default either, it gives B.
                XMLEntity receiptPrinter = terminalReportPrinter != null ? terminalReportPrinter : terminalBillPrinter;

                // Reusing an existing property means a rerun overwrites the earlier choice.
                XMLValue receiptPrinterProperty = pointOfSale.hasProperty(RECEIPT_PRINTER_NAME)
                        ? pointOfSale.getProperty(RECEIPT_PRINTER_NAME)
                        : pointOfSale.createProperty(RECEIPT_PRINTER_NAME);

                // A loaded printer entity that is itself null-valued is treated as no printer.
                if (receiptPrinter == null || receiptPrinter.isNull()) {
                    receiptPrinterProperty.makeNull();
                } else {
                    receiptPrinterProperty.setReferenceValue(receiptPrinter);
                }

                dao.saveOrUpdate(pointOfSale);
            }
        }
    }

    /**
     * Returns the id of the first Terminal from loadAll whose agentId equals the agentId of the
     * point of sale's cashRegister. Returns null when the cash register, its agentId or a match is
     * missing. Each call scans the full loadAll list, not a not-deleted list.
     */
    @Nullable
    private static Guid getTerminalIdByPointOfSale(@NotNull XMLEntityDao dao,
                                                   @NotNull XMLEntity pointOfSale) {
        XMLEntity cashRegister = dao.tryGetXMLEntityProperty(pointOfSale, CASH_REGISTER_NAME);

        if (cashRegister != null) {
            XMLValue agentVal = cashRegister.tryGetProperty(AGENT_ID_NAME);

            if (agentVal == null || agentVal.isNull()) {
                return null;
            }

            Guid agentId = agentVal.getGuidValue();

            for (XMLEntity terminal : dao.loadAll(TERMINAL_NAME)) {
                if (!terminal.hasProperty(AGENT_ID_NAME) || terminal.getProperty(AGENT_ID_NAME).isNull()) {
                    continue;
                }

                Guid terminalAgentId = terminal.getProperty(AGENT_ID_NAME).getGuidValue();

                if (terminalAgentId != null && terminalAgentId.equals(agentId)) {
                    return terminal.getId();
                }
            }
        }

        return null;
    }

    /**
     * Returns the first RestaurantSection from loadAll whose terminals collection contains
     * terminalId, or null. When several sections list the terminal, the later ones are ignored.
     */
    @Nullable
    private static XMLEntity getRestaurantSectionByTerminalId(@NotNull XMLEntityDao dao,
                                                              @NotNull Guid terminalId) {
        for (XMLEntity restaurantSection : dao.loadAll(RESTAURANT_SECTION_NAME)) {
            if (restaurantSection.isPropertyNull(TERMINALS_NAME)) {
                continue;
            }

            List<XMLValue> terminals = restaurantSection.getProperty(TERMINALS_NAME).getCollectionValue();

            for (XMLValue terminal : terminals) {
                Guid sectionTerminalId = terminal.getGuidValue();
                if (sectionTerminalId != null && sectionTerminalId.equals(terminalId)) {
                    return restaurantSection;
                }
            }
        }
        return null;
    }

    /**
     * Returns null for a null or null-valued section instead of reading the printer property from
     * it.
     */
    @Nullable
    private static XMLEntity getPrinter(@NotNull XMLEntityDao dao,
                                        @Nullable XMLEntity restaurantSection,
                                        @NotNull String printerFieldName) {
        return restaurantSection == null || restaurantSection.isNull()
                ? null : dao.tryGetXMLEntityProperty(restaurantSection, printerFieldName);
    }

    /**
     * Maps terminal id to bill printer id from terminalsSettings.billPrintersBindings of each
     * non-deleted CafeSetup, skipping null bindings. A setup without terminalsSettings, or with
     * null settings or bindings, contributes nothing.
     */
    @NotNull
    private static HashMap<Guid, Guid> getTerminalToBillPrinter(@NotNull XMLEntityDao dao) {
        List<XMLEntity> cafeSetups = dao.loadAllNotDeleted(CAFE_SETUP_NAME);
        HashMap<Guid, Guid> result = Maps.newHashMap();

        for (XMLValue cafeSetupValue : cafeSetups) {
            if (!cafeSetupValue.hasProperty(TERMINALS_SETTINGS_NAME)) {
                continue;
            }

            XMLValue terminalsSettingsValue = cafeSetupValue.getProperty(TERMINALS_SETTINGS_NAME);
            if (terminalsSettingsValue.isNull()) {
                continue;
            }

            XMLValue billPrintersBindingsValue = terminalsSettingsValue.getProperty(BILL_PRINTERS_BINDINGS_NAME);
            if (billPrintersBindingsValue.isNull()) {
                continue;
            }

            Map<XMLValue, XMLValue> billPrintersBindingsHashMap = Maps.newHashMap(billPrintersBindingsValue.getMapValue());
            for (Map.Entry<XMLValue, XMLValue> entry : billPrintersBindingsHashMap.entrySet()) {
                if (entry.getValue() != null && !entry.getValue().isNull()) {
                    Guid id = entry.getKey().getGuidValue();
                    // When two setups bind the same terminal, the first binding seen is kept,
                    // because existing keys are never replaced.
                    if (!result.containsKey(id)) {
                        result.put(id, entry.getValue().getGuidValue());
                    }
                }
            }
        }

        return result;
    }

}
