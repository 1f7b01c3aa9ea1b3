package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProductReference;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbResourcesManagementArrayTO;
import fr.belmerix.gind.modeler.genericmodel.GJaxbResourcesManagementArrayTO.Resource.FromStock;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Problem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.json.JSONObject;

/**
 * The partners of a function filling several stocks: one variant of the function per stock it fills. A variant is a
 * new Function over a copy of the node (same id and properties) whose {@code produces} keeps only the rows of its stock(s);
 * it is not registered in the manager, so its edges are those of the function.
 */
public final class PartnerFunctions {

    private PartnerFunctions() {
    }

    /** One variant per stock the function fills; [f] itself when it fills at most one. */
    public static List<Function> forConsumers(Function f) {
        Set<String> stocks = StockChain.quantities(f.getProduces()).keySet();
        if (stocks.size() <= 1) {
            return List.of(f);
        }
        List<Function> variants = new ArrayList<>();
        for (String stockId : stocks) {
            variants.add(variantFor(f, f.getProduces().getResourcesArray().getResource(), stockId));
        }
        return variants;
    }

    /**
     * The variant for the stock the objective's problems ask for (by the stock id first, then by the item the stock
     * holds); f itself when it fills at most one stock, when no objective is given or when none is asked for.
     */
    public static Function forObjective(Function f, Objective objective) throws Exception {
        if (objective == null || StockChain.quantities(f.getProduces()).size() <= 1) {
            return f;
        }
        List<GJaxbResourcesManagementArrayTO.Resource> rows = f.getProduces().getResourcesArray().getResource().stream()
                .filter(row -> StockChain.stockIdOf(row) != null).toList();
        Set<String> askedIds = askedIds(objective);
        for (GJaxbResourcesManagementArrayTO.Resource row : rows) {
            if (askedIds.contains(StockChain.stockIdOf(row))) {
                return variantFor(f, rows, StockChain.stockIdOf(row));
            }
        }
        for (GJaxbResourcesManagementArrayTO.Resource row : rows) {
            if (row.getFromStock().getStockItem() != null && asksItem(objective, row.getFromStock().getStockItem())) {
                return variantFor(f, rows, StockChain.stockIdOf(row));
            }
        }
        return f;
    }

    /** A variant of the generic function producing the union of what the partners produce (their stock rows, one partner per stock). */
    public static Function forAllPartners(Function generic, List<Function> perPartner) {
        Set<String> stocks = new LinkedHashSet<>();
        List<GJaxbResourcesManagementArrayTO.Resource> rows = new ArrayList<>();
        for (Function partner : perPartner) {
            Set<String> ofPartner = new LinkedHashSet<>();
            for (GJaxbResourcesManagementArrayTO.Resource row : partner.getProduces().getResourcesArray().getResource()) {
                String stockId = StockChain.stockIdOf(row);
                if (stockId != null && !stocks.contains(stockId)) {
                    ofPartner.add(stockId);
                    rows.add(row);
                }
            }
            stocks.addAll(ofPartner);
        }
        return variant(generic, rows);
    }

    private static Function variantFor(Function f, List<GJaxbResourcesManagementArrayTO.Resource> rows, String stockId) {
        return variant(f, rows.stream().filter(row -> stockId.equals(StockChain.stockIdOf(row))).toList());
    }

    /** A new Function over a copy of f's node whose {@code produces} holds the given rows. */
    private static Function variant(Function f, List<GJaxbResourcesManagementArrayTO.Resource> rows) {
        GJaxbNode copy = new GJaxbNode();
        copy.setId(f.getModel().getId());
        copy.setType(f.getModel().getType());
        for (GJaxbProperty p : f.getModel().getProperty()) {
            GJaxbProperty c = new GJaxbProperty();
            c.setName(p.getName());
            c.setValue(p.getValue());
            copy.getProperty().add(c);
        }
        GJaxbResourcesManagementArrayTO produces = new GJaxbResourcesManagementArrayTO();
        produces.getResource().addAll(rows);
        Function variant = new Function(copy, f.getUcManager());
        variant.setProperty("produces", new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(produces))
                .get("resourcesManagementArrayTO").toString());
        return variant;
    }

    /** The cleaned ids of the stocks and instances the objective's problems ask for. */
    private static Set<String> askedIds(Objective objective) throws Exception {
        Set<String> ids = new LinkedHashSet<>();
        for (Problem<?> problem : objective.getProblemConcerned()) {
            for (GJaxbResourcesManagementArrayTO.Resource row : problem.getConsumes().getResourcesArray().getResource()) {
                if (StockChain.stockIdOf(row) != null) {
                    ids.add(StockChain.stockIdOf(row));
                } else if (row.isSetFromInstance() && row.getFromInstance().getInstance() != null
                        && row.getFromInstance().getInstance().getId() != null) {
                    ids.add(Neo4JId.cleanId(row.getFromInstance().getInstance().getId()));
                }
            }
        }
        return ids;
    }

    /** True when a problem of the objective asks for the item, as a stock item, a product or a concept. */
    private static boolean asksItem(Objective objective, FromStock.StockItem item) throws Exception {
        for (Problem<?> problem : objective.getProblemConcerned()) {
            for (GJaxbResourcesManagementArrayTO.Resource row : problem.getConsumes().getResourcesArray().getResource()) {
                if (row.isSetFromStock() && row.getFromStock().getStockItem() != null && sameItem(row.getFromStock().getStockItem(), item)
                        || row.isSetFromProduct() && row.getFromProduct().getProduct() != null && sameProduct(row.getFromProduct().getProduct(), item)
                        || row.isSetFromConcept() && sameConcept(row.getFromConcept().getConceptType(), item.getConceptType())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean sameItem(FromStock.StockItem a, FromStock.StockItem b) {
        String productA = productId(a);
        String productB = productId(b);
        return productA != null && productB != null ? productA.equals(productB) : sameConcept(a.getConceptType(), b.getConceptType());
    }

    private static boolean sameProduct(GJaxbProductReference product, FromStock.StockItem item) {
        String itemProduct = productId(item);
        return itemProduct != null && product.getId() != null ? itemProduct.equals(Neo4JId.cleanId(product.getId()))
                : sameConcept(product.getType(), item.getConceptType());
    }

    private static String productId(FromStock.StockItem item) {
        return item.getProduct() != null && item.getProduct().getId() != null ? Neo4JId.cleanId(item.getProduct().getId()) : null;
    }

    /** Same concept, or one inherits the other. */
    private static boolean sameConcept(QName a, QName b) {
        return a != null && b != null && (a.equals(b) || EffectiveMetaModelPluginManager.getInstance().inherit(a, b)
                || EffectiveMetaModelPluginManager.getInstance().inherit(b, a));
    }
}
