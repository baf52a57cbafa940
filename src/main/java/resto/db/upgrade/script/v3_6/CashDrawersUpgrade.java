/*
 * Turns the single cashDrawer reference of each CashRegister into a cashDrawers collection. The
 * collection has one CashDrawerHolder that points to the same device with rank 1. Registers
 * without a drawer, or that already have cashDrawers, are skipped, so a rerun changes nothing.
 * Changed registers are gathered and written in one updateAll call at the end. The old cashDrawer
 * property is not removed.
 */
package resto.db.upgrade.script.v3_6;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Апгрейд для денежных ящиков
 *
 * Раньше в кассе был только один ящик <cashDrawer> теперь их можно иметь несколько
 */
public class CashDrawersUpgrade extends UpgradeScript {
    private static final String CASH_REGISTER_TYPE_NAME = "CashRegister";
    private static final String CASH_DRAWER_FIELD_NAME = "cashDrawer";
    private static final String CASH_DRAWERS_FIELD_NAME = "cashDrawers";
    private static final String RANK_FIELD_NAME = "rank";

    @Override
    public void runUpgradeScript() throws Exception {

        final XMLEntityDao xmlDao = getXmlDao();
        final List<XMLEntity> updatedCashRegisters = Lists.newArrayList();

        XMLValue.newStringValue(RANK_FIELD_NAME, "1");

        for (XMLEntity cashRegister : xmlDao.loadAll(CASH_REGISTER_TYPE_NAME)) {
            XMLValue drawer = cashRegister.tryGetProperty(CASH_DRAWER_FIELD_NAME);
            // null means the property is absent; isNull means it is present but holds no value.
            // Either way there is nothing to move.
            if (drawer == null || drawer.isNull()) {
                 continue;
            }

            XMLValue drawers = cashRegister.tryGetProperty(CASH_DRAWERS_FIELD_NAME);
            // A non-empty cashDrawers collection means the register has already been converted, so
            // it is not overwritten.
            if (drawers != null && !drawers.isNull()) {
                continue;
            }

            final XMLValue drawerHolder = XMLEntity.newEmptyValue("drawerHolder");
            // Without the concrete class name, the holder value would not be typed as
            // CashDrawerHolder.
            drawerHolder.setConcreteClassName("CashDrawerHolder");
            drawerHolder.createProperty("cashDrawerDevice").setGuidValue(drawer.getGuidValue());
            drawerHolder.createProperty(RANK_FIELD_NAME).setIntValue(1);

            Collection<XMLValue> cashDrawerInfo = new ArrayList<XMLValue>();
            cashDrawerInfo.add(drawerHolder);
            // Replaces whatever cashDrawers property existed, including an empty one.
            cashRegister.createProperty(CASH_DRAWERS_FIELD_NAME).setCollectionValue(cashDrawerInfo);

            updatedCashRegisters.add(cashRegister);
        }

        xmlDao.updateAll(updatedCashRegisters);
    }
}
