/*
 * Creates two shared OLAP report settings for the cash flow report on chain or standalone RMS
 * databases, and on any other database only registers OlapReportSetting for forced replication.
 * Both settings come from one private builder. They differ only in the column grouping field
 * (Account.Name or Department) and the system name. They share the row grouping by cash flow
 * category levels, the four aggregate fields and a filter on the cash-flow-account flag. The
 * CafeSetup administrator, when present, becomes the owner of both settings.
 */
package resto.db.upgrade.script.v2_3;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;

public class CreateCashFlowReportOLAPSetting extends UpgradeScript
{
    @Override
    public void runUpgradeScript() throws Exception
    {
        // Only this branch writes entities; the other branch only calls addForcedReplicationClass
        // and saves nothing here.
        if (isChainOrStandaloneRMS())
        {
            XMLEntity cafeSetup = getXmlDao().loadSingleton("CafeSetup");
            Guid administratorId = null;
            // Without an administrator property the owner stays null, and the builder then leaves
            // the owner property off both settings.
            if (cafeSetup.hasProperty("administrator"))
            {
                administratorId = cafeSetup.getProperty("administrator").getGuidValue();
            }
            // Each saved entity gets a fresh id from Guid.next(), so the two settings are told
            // apart by their systemName rather than by id.
            getXmlDao().save(createCashFlowReportOlapSetting(administratorId));
            getXmlDao().save(createCashFlowReportByDepartmentsOlapSetting(administratorId));
        }
        else
        {
            addForcedReplicationClass("OlapReportSetting");
        }
    }

    /**
     * Groups columns by Account.Name under the system name CashFlowReport; it is package-visible
     * so tests can inspect the built entity without a database.
     */
    @NotNull
    @VisibleForTesting
    static XMLEntity createCashFlowReportOlapSetting(@Nullable Guid ownerId)
    {
        return createCashFlowReportOlapSettingInternal(ownerId, "Account.Name", "CashFlowReport");
    }

    /**
     * Builds the same setting, but groups columns by Department under the system name
     * CashFlowReportByDepartments.
     */
    @NotNull
    @VisibleForTesting
    static XMLEntity createCashFlowReportByDepartmentsOlapSetting(@Nullable Guid ownerId)
    {
        return createCashFlowReportOlapSettingInternal(ownerId, "Department", "CashFlowReportByDepartments");
    }

    /**
     * The display name is read from a localization key built from systemName, for example
     * OlapReportSettings_CashFlowReport, so each of the two settings gets its own localized name.
     */
    private static XMLEntity createCashFlowReportOlapSettingInternal(Guid ownerId,
                                                                     String groupByColField,
                                                                     String systemName)
    {
        XMLEntity olapReportSetting = XMLEntity.newEntity("OlapReportSetting", Guid.next());
        olapReportSetting.createProperty("name").setStringValue(
                LocalizationUtil.getMessage("OlapReportSettings_" + systemName));
        olapReportSetting.createProperty("reportId").setStringValue("transactionsOlapConfig");
        olapReportSetting.createProperty("isShared").setBooleanValue(true);
        olapReportSetting.createProperty("systemName").setStringValue(systemName);
        // Rows nest in this order, from the cash flow category type down to its third hierarchy
        // level.
        List<String> groupByRowFields = Lists.newArrayList(
                "CashFlowCategory.Type",
                "CashFlowCategory.HierarchyLevel1",
                "CashFlowCategory.HierarchyLevel2",
                "CashFlowCategory.HierarchyLevel3");
        // Collections2.transform returns a lazy view, so each string becomes a collection item
        // through XMLValue.FUNCTION_TO_COLLECTION_ITEM only when the value is read.
        olapReportSetting
                .createProperty("groupByRowFields")
                .setCollectionValue(
                        Collections2.transform(groupByRowFields,
                                XMLValue.FUNCTION_TO_COLLECTION_ITEM));
        List<String> groupByColFields = Lists.newArrayList(
                groupByColField);
        olapReportSetting
                .createProperty("groupByColFields")
                .setCollectionValue(
                        Collections2.transform(groupByColFields,
                                XMLValue.FUNCTION_TO_COLLECTION_ITEM));
        List<String> aggregateFields = Lists.newArrayList(
                "StartBalance.Money",
                "Sum.Incoming",
                "Sum.Outgoing",
                "FinalBalance.Money"
                );
        olapReportSetting
                .createProperty("aggregateFields")
                .setCollectionValue(
                        Collections2.transform(aggregateFields,
                                XMLValue.FUNCTION_TO_COLLECTION_ITEM));
        // The filter is a FilterIncludeValuesCriteria whose included value is the string true,
        // stored with java.lang.String as its concrete class.
        XMLValue filter = XMLValue.newEmptyValue("v");
        filter.setConcreteClassName("FilterIncludeValuesCriteria");
        XMLValue filterValue = filter.createProperty("value");
        filterValue.setStringValue("true");
        filterValue.setConcreteClassName("java.lang.String");
        // The filters map holds a single entry, keyed by the field
        // Account.IsCashFlowAccount.Boolean, so only rows from cash flow accounts enter the
        // report.
        olapReportSetting.createProperty("filters")
                .setMapValue(
                        Collections.singletonMap(
                                XMLValue.newStringValue("k", "Account.IsCashFlowAccount.Boolean"),
                                filter)
                );
        // A null owner leaves the property absent instead of writing an empty reference.
        if (ownerId != null) {
            olapReportSetting.createProperty("owner").setGuidValue(ownerId);
        }
        return olapReportSetting;
    }
}
