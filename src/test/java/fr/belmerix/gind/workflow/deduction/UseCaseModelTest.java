/*
 * Loads the bakery model shipped under /example/bakery.json, as a caller would. The JSON is
 * unmarshalled into a GJaxbGenericModel and wrapped in a UsecaseModelManager. The tests then read
 * the model back through the domain classes: actors, roles and groups, how functions link to one
 * another, objectives and plans, availability windows, and stock chains. Each test loads its own
 * manager, so setters called in one test cannot change another. The last test builds a small model
 * with TestModel to check how conditioned Implies edges group functions.
 */
package fr.belmerix.gind.workflow.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.core.client.CoreClient;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Experience_Level;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Expertise;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Group;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Person;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.PartnerFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.StockChain;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.ObjectivesManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.FunctionLinkConditions;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The shipped bakery model, loaded as a caller does, read through the domain classes.
 */
class UseCaseModelTest {

    static UsecaseModelManager bakery() throws Exception {
        // Read as UTF-8. getResourceAsStream returns null when the file is not on the classpath,
        // and the next call then throws.
        String json = new String(UseCaseModelTest.class.getResourceAsStream("/example/bakery.json").readAllBytes(), StandardCharsets.UTF_8);
        return new UsecaseModelManager("test", "test", JSONJAXBContext.getInstance().unmarshall(json, GJaxbGenericModel.class), new CoreClient());
    }

    @Test
    void actorsRolesAndFunctionsAreReadFromTheModel() throws Exception {
        UsecaseModelManager uc = bakery();
        Person alice = uc.findInstanceByIdAndType("alice", Person.class);
        Function bake = uc.findNodeInstanceById("bake");
        Function knead = uc.findNodeInstanceById("knead");

        // Alice holds roles at the EXPERT level only.
        assertEquals(Set.of(Experience_Level.EXPERT), alice.getRolesByExperienceLevel().keySet());
        assertEquals("Bakery team", alice.getGroups().get(0).getName());
        assertEquals(LocalTime.of(6, 0), uc.findInstanceByIdAndType("team", Group.class).getWorkStartTime());
        // Possible roles are keyed by experience level; Baker is expected under CONFIRMED.
        assertEquals("Baker", bake.findPossibleRolesByExperienceLevelAndExpertise().get(Experience_Level.CONFIRMED).get(0).getName());
        // only alice bakes (confirmed at least); both knead, alice with the best expertise
        assertEquals(Map.of(new Expertise(4), List.of(alice)), bake.findPossibleActorsToResolveObjective(null));
        // Keys are compared by equals, so new Expertise(4) matches only if Expertise has value
        // equality.
        assertEquals(Set.of(new Expertise(4), new Expertise(1)), knead.findPossibleActorsToResolveObjective(null).keySet());
        // List equality checks order, so the needs map must return knead before preheat.
        assertEquals(List.of("Knead dough", "Preheat oven"), bake.getNeedsFunctions().values().stream().map(Function::getName).toList());
        assertEquals(List.of("Clean oven"), bake.getImpliesFunctions().values().stream().map(Function::getName).toList());
        assertEquals(List.of("Supervise baking"), bake.getSupportsFunctions().values().stream().map(Function::getName).toList());
        // Five functions are reached by following all links from bake, transitively.
        assertEquals(5, bake.getAllFunctionsRecursively().size());
        // Bake takes 1 unit of its single role resource, stored as a float.
        assertEquals(1f, bake.getConsumes().getRoles().values().iterator().next().getTheoricValue().getPrecise());
        assertEquals(List.of("Baking oven"), bake.getConsumes().getRoles().keySet().stream().map(AbstractNodeModel::getName).toList());
    }

    @Test
    void objectivesPlansAndAvailabilityFollowTheModel() throws Exception {
        UsecaseModelManager uc = bakery();
        ObjectivesManager manager = uc.findInstanceByIdAndType("om", ObjectivesManager.class);
        // The first plan is the one for Morning bread.
        Plans bread = manager.getPlans().get(0);
        Person bob = uc.findInstanceByIdAndType("bob", Person.class);

        assertEquals(List.of("Morning bread", "Clean shop"), manager.getObjectives().stream().map(Objective::getName).toList());
        assertEquals("Bakery team", manager.getAssignedTo().getTarget().getName());
        assertSame(manager, bread.getObjectivesManager());
        assertEquals(Plans.PlansType.DATED, bread.getPlansType());
        assertEquals("Bread shelf empty", bread.getObjective().getProblemConcerned().get(0).getName());
        // Over the model's own window bob is free.
        assertTrue(bob.isAvailable(bread));
        // within his day off, bob is not available
        bread.setExpectedStartDate(LocalDateTime.parse("2027-01-05T08:00:00"));
        bread.setExpectedEndDate(LocalDateTime.parse("2027-01-05T12:00:00"));
        assertFalse(bob.isAvailable(bread));
        // Setting the expected end date also changes what getExpectedLatestEndDate returns.
        assertEquals(LocalDateTime.parse("2027-01-05T12:00:00"), bread.getExpectedLatestEndDate());
    }

    @Test
    void stockChainsLinkWhoFillsAStockToWhoTakesFromIt() throws Exception {
        UsecaseModelManager uc = bakery();
        Function bake = uc.findNodeInstanceById("bake");
        Function knead = uc.findNodeInstanceById("knead");

        // Both maps go from stock id to stock name: knead fills the dough stock and bake draws
        // from it.
        assertEquals(Map.of("dough", "Dough stock"), StockChain.stocksFilled(knead));
        assertEquals(Map.of("dough", "Dough stock"), StockChain.stocksTaken(bake));
        // Quantities per stock id, here 1 dough per bake run.
        assertEquals(Map.of("dough", 1.0), StockChain.quantities(bake.getConsumes()));
        // Knead is found upstream through the shared stock.
        assertEquals(List.of(knead), StockChain.upstreamFunctions(bake));
        assertFalse(StockChain.isRunByMachine(knead));
        // filling a single stock, knead is its own partner
        assertSame(knead, PartnerFunctions.forConsumers(knead).get(0));
    }

    @Test
    void exclusiveAndInclusiveFunctionsShareAConditionedImpliesSource() throws Exception {
        // A null role means no Requires edge; each function lasts 60 s.
        TestModel m = new TestModel().function("open", 60, null, null).function("sell", 60, null, null)
                .function("give", 60, null, null).function("count", 60, null, null)
                .edge("Implies", "open", "sell", "condition", "Exclusive").edge("Implies", "open", "give", "condition", "exclusive")
                .edge("Implies", "open", "count", "condition", "Inclusive");
        List<Function> functions = m.uc().findInstancesByClass(Function.class);

        // "Exclusive" and "exclusive" both count, and each exclusive target lists the other, in
        // both directions.
        assertEquals(Map.of("sell", Set.of("give"), "give", Set.of("sell")), FunctionLinkConditions.exclusiveFunctions(functions));
        // A single Inclusive target gives no entry at all.
        assertEquals(Map.of(), FunctionLinkConditions.inclusiveFunctions(functions));
    }
}
