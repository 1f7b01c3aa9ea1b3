package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbResourcesManagementArrayTO;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stocks functions fill (produces) and take from (consumes), the machines running them, and the functions
 * upstream of a function in the stock chain.
 */
public final class StockChain {

    private StockChain() {
    }

    /** Stock id (cleaned) -> quantity per run of the FROM_STOCK rows (1 for a row with no precise quantity), summed. */
    public static Map<String, Double> quantities(ResourcesManagementArray table) {
        Map<String, Double> quantities = new LinkedHashMap<>();
        if (table == null || table.getResourcesArray() == null) {
            return quantities;
        }
        for (GJaxbResourcesManagementArrayTO.Resource row : table.getResourcesArray().getResource()) {
            String stockId = stockIdOf(row);
            if (stockId != null) {
                GJaxbIndicatorValueType q = row.getFromStock().getQuantity();
                double perRun = q != null && q.isSetTheoricValue() && q.getTheoricValue().isSetPrecise()
                        ? q.getTheoricValue().getPrecise().doubleValue() : 1.0;
                quantities.merge(stockId, perRun, Double::sum);
            }
        }
        return quantities;
    }

    /** Stock id -> stock name of the stocks the function produces into. */
    public static Map<String, String> stocksFilled(Function f) {
        return named(f, f.getProduces());
    }

    /** Stock id -> stock name of the stocks the function consumes from. */
    public static Map<String, String> stocksTaken(Function f) {
        return named(f, f.getConsumes());
    }

    /** The machines running the function (sources of its {@code Runs} edges). */
    public static List<GJaxbNode> machines(Function f) {
        List<GJaxbNode> machines = new ArrayList<>();
        for (GJaxbEdge runs : f.getUcManager().edgesTo(f.getId(), "Runs")) {
            machines.add(runs.getSource());
        }
        return machines;
    }

    public static boolean isRunByMachine(Function f) {
        return !machines(f).isEmpty();
    }

    /** The other functions of the model filling a stock the function takes from. */
    public static List<Function> upstreamFunctions(Function f) {
        Set<String> taken = quantities(f.getConsumes()).keySet();
        List<Function> upstream = new ArrayList<>();
        if (taken.isEmpty()) {
            return upstream;
        }
        for (Function other : f.getUcManager().findInstancesByClass(Function.class)) {
            if (!other.getId().equals(f.getId()) && !Collections.disjoint(quantities(other.getProduces()).keySet(), taken)) {
                upstream.add(other);
            }
        }
        return upstream;
    }

    /** The cleaned stock id of a FROM_STOCK row, null for another row. */
    static String stockIdOf(GJaxbResourcesManagementArrayTO.Resource row) {
        return row.isSetFromStock() && row.getFromStock().getStock() != null && row.getFromStock().getStock().getStockId() != null
                ? Neo4JId.cleanId(row.getFromStock().getStock().getStockId()) : null;
    }

    private static Map<String, String> named(Function f, ResourcesManagementArray table) {
        Map<String, String> stocks = new LinkedHashMap<>();
        for (String stockId : quantities(table).keySet()) {
            Object stock = f.getUcManager().findNodeInstanceById(stockId);
            String name = stock instanceof AbstractNodeModel<?> node ? node.getName() : null;
            stocks.put(stockId, name != null ? name : stockId);
        }
        return stocks;
    }
}
