package resto.db.upgrade.script.v7_5;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Заполняем поле "Основной киоск" для групп.
 * Основной киоск определяется по наличию галочки у точки для приема оплаты
 * (isMainCash = true), свойство которого должно быть удалено.
 */
public class SetGroupMainTerminalUpgrade extends UpgradeScript {

    /**
     * Groups that already have mainTerminal are skipped, so a rerun changes nothing for them.
     */
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        List<XMLEntity> groups = dao.loadAllNotDeleted("Group");

        // список всех терминалов представлен в виде отображения agentId -> id
        // также исключаем терминалы без агента
        Map<Guid, Guid> agentIdToTerminalId = dao.loadAllNotDeleted("Terminal").stream()
                .filter(i -> !i.isPropertyNull("agentId"))
                .sorted(Comparator.comparing(i -> Objects.requireNonNull(i.getProperty("agentId").getGuidValue())))
                .collect(Collectors.toMap(t -> t.getProperty("agentId").getGuidValue(), XMLEntity::getId, (id1, id2) -> {
                    // при нескольких терминалах с одинаковым agentId берется первый найденный
                    log().warn.format("Multiple terminals with the same agent ID were found: %s", id1);
                    return id1;
                }));

        for (XMLEntity group : groups) {
            if (!group.isPropertyNull("mainTerminal")) { // поле уже заполнено
                continue;
            }
            // This also removes isMainCash from every point of sale in the group, even when no
            // terminal is found.
            Guid mainCashAgentId = processPointsOfSale(group, dao);

            Guid terminalId = null;
            // In a chain, mainTerminal is always set to null.
            if (!isChain()) { // если это не сеть, то мы попробуем еще сопоставить agentId точки оплаты с id какого-нибудь терминала
                // When no main cash agent was found, the lookup uses a null key and yields null.
                terminalId = agentIdToTerminalId.get(mainCashAgentId);
            }
            // mainTerminal is written even when it is null, so the property always exists
            // afterwards.
            group.createProperty("mainTerminal").setGuidValue(terminalId);
            dao.update(group);
        }
    }

    /**
     * Returns the agentId of the cash register at a point of sale marked isMainCash. When several
     * are marked, the last one wins. Returns null when none has an agentId.
     */
    @Nullable
    private static Guid processPointsOfSale(XMLEntity group, XMLEntityDao dao) {
        Guid agentId = null;

        if (!group.isPropertyNull("pointsOfSale")) {
            XMLValue pointsOfSale = group.getProperty("pointsOfSale");
            for (XMLValue pointOfSaleId : pointsOfSale.getCollectionValue()) {
                XMLEntity pointOfSale = dao.load(Objects.requireNonNull(pointOfSaleId.getGuidValue()));

                if (!pointOfSale.isPropertyNull("isMainCash")) {
                    boolean isMainCash = pointOfSale.getProperty("isMainCash").getBooleanValue();
                    if (isMainCash && !pointOfSale.isPropertyNull("cashRegister")) {
                        // пробуем сохранить agentId кассы
                        XMLEntity cashRegister = dao.load(Objects.requireNonNull(pointOfSale.getProperty("cashRegister").getGuidValue()));
                        if (!cashRegister.isPropertyNull("agentId")) {
                            agentId = cashRegister.getProperty("agentId").getGuidValue();
                        }
                    }
                    // isMainCash is removed from every point of sale that had it, whether true or
                    // false.
                    pointOfSale.deleteProperty("isMainCash");
                    dao.update(pointOfSale);
                }
            }
        }
        return agentId;
    }
}
