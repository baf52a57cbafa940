/*
 * Finds the payment types that count toward fiscal revenue. For each entity class in
 * isFiscalByType, it loads the entities that are not deleted and keeps those the class's predicate
 * accepts. It returns references to them, with no filtering by any other property. Cash types
 * always pass, and the four other classes share one rule.
 */
package resto.db.upgrade.script.helpers;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * В типах оплаты не хранится информация об "Учитывать в фискальной выручке".
 * Единственный способ это сделать - попеременно смотреть некоторые свойства типов оплат, и на основе этого определять,
 * когда оплаты фискально учитывались. Этим и занимается алгоритм этого класса.
 */
public class FiscalPaymentTypeCalculator {

    private static final Set<String> NON_FISCAL_PAYMENT_TYPE_NAMES = Sets.newHashSet(
            "hoist",
            "luckyTicket",
            "jetton",
            "edelweiss",
            "epitome",
            "petrolPlus");

    /**
     * A type is fiscal if its paymentGroup is "CARD". Otherwise printCheque must exist, be
     * non-null and be true, and cardTypeName must exist and not be in the non-fiscal set. For
     * example, with no group, printCheque true and cardTypeName "jetton", the type is rejected;
     * with another card name it is accepted.
     */
    private static final Predicate<XMLEntity> IS_FISCAL_NON_CASH = xmlEntity -> {
        final XMLValue printCheque = xmlEntity.tryGetProperty("printCheque");
        final XMLValue paymentGroup = xmlEntity.tryGetProperty("paymentGroup");
        final XMLValue cardTypeName = xmlEntity.tryGetProperty("cardTypeName");
        return (paymentGroup != null && "CARD".equals(paymentGroup.getStringValue())) ||
                (printCheque != null && !printCheque.isNull() && Boolean.TRUE.equals(printCheque.getBooleanValue())
                        && cardTypeName != null && !NON_FISCAL_PAYMENT_TYPE_NAMES.contains(cardTypeName.getStringValue())
                );
    };

    /**
     * ImmutableMap iterates in insertion order, so the result lists cash types first, then the
     * other classes in the order written here.
     */
    private static Map<String, Predicate<XMLEntity>> isFiscalByType = ImmutableMap.of(
            "CashPaymentType", xmlEntity -> true,
            "NonCashPaymentType", IS_FISCAL_NON_CASH,
            "IikoCard51PaymentType", IS_FISCAL_NON_CASH,
            "VoucherPaymentType", IS_FISCAL_NON_CASH,
            "ExternalApiPaymentType", IS_FISCAL_NON_CASH
    );

    public static Collection<XMLValue> getApplicableTypes(XMLEntityDao dao) {
        final List<XMLValue> applicableTypeIds = new ArrayList<>();
        for(Map.Entry<String, Predicate<XMLEntity>> typePredicateEntry : isFiscalByType.entrySet()) {
            // Deleted payment types are skipped by loadAllNotDeleted.
            List<XMLEntity> paymentTypes = dao.loadAllNotDeleted(typePredicateEntry.getKey());
            for(XMLEntity paymentType: paymentTypes) {
                final Predicate<XMLEntity> isFiscalPredicate = typePredicateEntry.getValue();
                if (isFiscalPredicate.test(paymentType)) {
                    // Only a reference value to each accepted entity is collected.
                    applicableTypeIds.add(XMLValue.newReferenceValue(paymentType));
                }
            }
        }
        return applicableTypeIds;
    }
}
