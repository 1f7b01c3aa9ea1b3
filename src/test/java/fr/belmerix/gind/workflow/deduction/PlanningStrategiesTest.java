/*
 * Checks how a campaign configuration's potentialities turn into planning strategies. A preventive
 * function becomes a prerequisite of the task that induces the potentiality. A corrective of an
 * implementation potentiality becomes a try-catch sub-process attached to that task. A corrective
 * of an emerging potentiality wraps the nominal tasks in a sub-process, linked to the corrective
 * sub-process by an event flow. model extends the bakery fixture, and selected, prevented and
 * treated build the configuration entries. Each test plans the objective "bread" through "bake".
 */
package fr.belmerix.gind.workflow.deduction;

import static fr.belmerix.gind.workflow.deduction.TestModel.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignConfiguration;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignConfiguration.EmergingOrIntrinsicPotentiality;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignConfiguration.ImplementationPotentiality;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Event_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Exception_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.SubProcess_Task;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Preventive and corrective strategies selected by a campaign configuration.
 */
class PlanningStrategiesTest {

    /** Bake induces a burn and prevents a fire; check, rebake and douse are the strategies' functions. */
    static TestModel model() {
        // check (300 s), rebake (1200 s) and douse (900 s) all need a beginner baker. bake induces
        // "burn" and prevents "fire". The objectives rescue and extinguish concern the actualities
        // burnt and burning, and their ids are the corrective objectives used in the
        // configurations.
        return RioDefaultPlannerTest.bakery()
                .function("check", 300, "baker", "BEGINNER").function("rebake", 1200, "baker", "BEGINNER").function("douse", 900, "baker", "BEGINNER")
                .node("Potentiality", "burn").node("Potentiality", "fire").edge("Induces", "bake", "burn").edge("Prevents", "bake", "fire")
                .node("Objective", "rescue").node("Actuality", "burnt").edge("Concerns", "rescue", "burnt")
                .node("Objective", "extinguish").node("Actuality", "burning").edge("Concerns", "extinguish", "burning");
    }

    /**
     * Only the function id is set, which is all the configuration entries below rely on.
     */
    static GJaxbCampaignConfiguration.SelectedFunction selected(String functionId) {
        GJaxbCampaignConfiguration.SelectedFunction f = new GJaxbCampaignConfiguration.SelectedFunction();
        f.setFunctionId(functionId);
        return f;
    }

    /** The implementation potentiality prevented by the function. */
    static ImplementationPotentiality prevented(String potentialityId, String functionId) {
        // A single prevents entry with a single selected function; no objective id is set on it.
        ImplementationPotentiality potentiality = new ImplementationPotentiality();
        potentiality.setPotentialityId(potentialityId);
        ImplementationPotentiality.ObjectiveThatPreventsPotentiality prevents = new ImplementationPotentiality.ObjectiveThatPreventsPotentiality();
        prevents.getPreventiveFunctionsSelected().add(selected(functionId));
        potentiality.getObjectiveThatPreventsPotentiality().add(prevents);
        return potentiality;
    }

    /** The implementation potentiality whose actuality the function treats for the corrective objective. */
    static ImplementationPotentiality treated(String potentialityId, String objectiveId, String functionId) {
        // The corrective objective id ties the treatment to an objective of model, such as
        // "rescue".
        ImplementationPotentiality potentiality = new ImplementationPotentiality();
        potentiality.setPotentialityId(potentialityId);
        ImplementationPotentiality.ObjectiveThatTreatsActualityGeneratedByPotentiality treats = new ImplementationPotentiality.ObjectiveThatTreatsActualityGeneratedByPotentiality();
        treats.setCorrectiveObjectiveId(objectiveId);
        treats.getCorrectiveFunctionsSelected().add(selected(functionId));
        potentiality.getObjectiveThatTreatsActualityGeneratedByPotentiality().add(treats);
        return potentiality;
    }

    @Test
    void aPreventiveFunctionBecomesAPrerequisite() throws Exception {
        GJaxbCampaignConfiguration configuration = new GJaxbCampaignConfiguration();
        configuration.getImplementationPotentiality().add(prevented("burn", "check"));

        Process process = model().solve(configuration, "bread", "bake");

        Task check = task(process, "check");
        Task bake = task(process, "bake");
        assertTrue(bake.getPrerequisites().contains(check));
        assertFalse(check.getExpectedEnd().isAfter(bake.getExpectedStart()));
    }

    @Test
    void anImplementationCorrectiveBecomesATryCatchSubProcess() throws Exception {
        GJaxbCampaignConfiguration configuration = new GJaxbCampaignConfiguration();
        configuration.getImplementationPotentiality().add(treated("burn", "rescue", "rebake"));

        Process process = model().solve(configuration, "bread", "bake");

        Task bake = task(process, "bake");
        Map.Entry<Exception_Flow, SubProcess_Task> correction = bake.getTryCatchCorrections().entrySet().iterator().next();
        assertEquals(1, bake.getTryCatchCorrections().size());
        assertEquals("rebake", correction.getValue().getName());
        assertEquals(bake.getModel(), correction.getKey().getModel().getSource());
        assertEquals("findNodeInstance(\"Actuality\", \"burnt\").isActive()", correction.getKey().getProperty("Condition Evaluation"));
        assertEquals("rebake", correction.getValue().getTasks()[0].getName());
        assertTrue(Arrays.asList(process.getTasks()).contains(correction.getValue()));
        // within the window of its task
        assertEquals(bake.getExpectedStart(), correction.getValue().getExpectedStart());
    }

    @Test
    void aCorrectiveFunctionKeepsThePreventiveOfItsOwnPotentiality() throws Exception {
        GJaxbCampaignConfiguration configuration = new GJaxbCampaignConfiguration();
        configuration.getImplementationPotentiality().addAll(java.util.List.of(treated("burn", "rescue", "rebake"), prevented("overdone", "check")));

        Process process = model().node("Potentiality", "overdone").edge("Induces", "rebake", "overdone").solve(configuration, "bread", "bake");

        Process correction = task(process, "bake").getTryCatchCorrections().values().iterator().next().getSubProcess();
        assertTrue(task(correction, "rebake").getPrerequisites().contains(task(correction, "check")));
    }

    @Test
    void anEmergingCorrectiveBecomesAnEventFlowFromTheNominalSubProcess() throws Exception {
        GJaxbCampaignConfiguration configuration = new GJaxbCampaignConfiguration();
        EmergingOrIntrinsicPotentiality fire = new EmergingOrIntrinsicPotentiality();
        fire.setPotentialityId("fire");
        EmergingOrIntrinsicPotentiality.ObjectiveThatTreatsActualityGeneratedByPotentiality treats = new EmergingOrIntrinsicPotentiality.ObjectiveThatTreatsActualityGeneratedByPotentiality();
        treats.setCorrectiveObjectiveId("extinguish");
        treats.getCorrectiveFunctionsSelected().add(selected("douse"));
        fire.getObjectiveThatTreatsActualityGeneratedByPotentiality().add(treats);
        configuration.getEmergingOrIntrinsicPotentiality().add(fire);

        Process process = model().solve(configuration, "bread", "bake");

        assertEquals("Nominal SubTask", process.getTasks()[0].getName());
        SubProcess_Task nominal = (SubProcess_Task) process.getTasks()[0];
        assertEquals("bake", task(nominal.getSubProcess(), "bake").getName());
        Event_Flow flow = process.getEventFlows().get(0);
        assertEquals(1, process.getEventFlows().size());
        assertEquals(nominal.getModel(), flow.getModel().getSource());
        SubProcess_Task douse = (SubProcess_Task) process.getTasks()[1];
        assertEquals(douse.getModel(), flow.getModel().getTarget());
        assertEquals("douse", douse.getTasks()[0].getName());
        assertTrue(flow.getProperty("Condition Evaluation").contains("\"burning\""), flow.getProperty("Condition Evaluation"));
        assertTrue(flow.getProperty("Condition Evaluation").contains("(\"fire\")"), flow.getProperty("Condition Evaluation"));
    }
}
