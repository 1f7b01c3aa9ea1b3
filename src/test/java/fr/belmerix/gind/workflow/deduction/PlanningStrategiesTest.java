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
        return RioDefaultPlannerTest.bakery()
                .function("check", 300, "baker", "BEGINNER").function("rebake", 1200, "baker", "BEGINNER").function("douse", 900, "baker", "BEGINNER")
                .node("Potentiality", "burn").node("Potentiality", "fire").edge("Induces", "bake", "burn").edge("Prevents", "bake", "fire")
                .node("Objective", "rescue").node("Actuality", "burnt").edge("Concerns", "rescue", "burnt")
                .node("Objective", "extinguish").node("Actuality", "burning").edge("Concerns", "extinguish", "burning");
    }

    static GJaxbCampaignConfiguration.SelectedFunction selected(String functionId) {
        GJaxbCampaignConfiguration.SelectedFunction f = new GJaxbCampaignConfiguration.SelectedFunction();
        f.setFunctionId(functionId);
        return f;
    }

    @Test
    void aPreventiveFunctionBecomesAPrerequisite() throws Exception {
        GJaxbCampaignConfiguration configuration = new GJaxbCampaignConfiguration();
        ImplementationPotentiality burn = new ImplementationPotentiality();
        burn.setPotentialityId("burn");
        ImplementationPotentiality.ObjectiveThatPreventsPotentiality prevents = new ImplementationPotentiality.ObjectiveThatPreventsPotentiality();
        prevents.getPreventiveFunctionsSelected().add(selected("check"));
        burn.getObjectiveThatPreventsPotentiality().add(prevents);
        configuration.getImplementationPotentiality().add(burn);

        Process process = model().solve(configuration, "bread", "bake");

        Task check = task(process, "check");
        Task bake = task(process, "bake");
        assertTrue(bake.getPrerequisites().contains(check));
        assertFalse(check.getExpectedEnd().isAfter(bake.getExpectedStart()));
    }

    @Test
    void anImplementationCorrectiveBecomesATryCatchSubProcess() throws Exception {
        GJaxbCampaignConfiguration configuration = new GJaxbCampaignConfiguration();
        ImplementationPotentiality burn = new ImplementationPotentiality();
        burn.setPotentialityId("burn");
        ImplementationPotentiality.ObjectiveThatTreatsActualityGeneratedByPotentiality treats = new ImplementationPotentiality.ObjectiveThatTreatsActualityGeneratedByPotentiality();
        treats.setCorrectiveObjectiveId("rescue");
        treats.getCorrectiveFunctionsSelected().add(selected("rebake"));
        burn.getObjectiveThatTreatsActualityGeneratedByPotentiality().add(treats);
        configuration.getImplementationPotentiality().add(burn);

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
        ImplementationPotentiality burn = new ImplementationPotentiality();
        burn.setPotentialityId("burn");
        ImplementationPotentiality.ObjectiveThatTreatsActualityGeneratedByPotentiality treats = new ImplementationPotentiality.ObjectiveThatTreatsActualityGeneratedByPotentiality();
        treats.setCorrectiveObjectiveId("rescue");
        treats.getCorrectiveFunctionsSelected().add(selected("rebake"));
        burn.getObjectiveThatTreatsActualityGeneratedByPotentiality().add(treats);
        ImplementationPotentiality overdone = new ImplementationPotentiality();
        overdone.setPotentialityId("overdone");
        ImplementationPotentiality.ObjectiveThatPreventsPotentiality prevents = new ImplementationPotentiality.ObjectiveThatPreventsPotentiality();
        prevents.getPreventiveFunctionsSelected().add(selected("check"));
        overdone.getObjectiveThatPreventsPotentiality().add(prevents);
        configuration.getImplementationPotentiality().addAll(java.util.List.of(burn, overdone));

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
