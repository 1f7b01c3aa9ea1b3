/*
 * Plans a use case from the command line and prints the result. main reads the arguments into a
 * model JSON, an optional campaign configuration and objective=function pairs; with no --model it
 * loads the bakery model from the classpath, plus two default pairs if none were given. The model
 * is unmarshalled into a UsecaseModelManager. plan resolves each pair to its Plans edge and
 * Function and runs a RioDefaultPlanner on all of them at once. print then walks the solution's
 * process recursively. Unknown names surface as IllegalArgumentException, which main reports on
 * stderr before exiting with status 1.
 */
package fr.belmerix.gind.workflow.deduction.example;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignConfiguration;
import fr.belmerix.gind.gov.core.client.CoreClient;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.workflow.deduction.AbstractDeductionStrategy;
import fr.belmerix.gind.workflow.deduction.PlanWithResourcesResolverResult;
import fr.belmerix.gind.workflow.deduction.RioDefaultPlanner;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialReduceSolutionWithFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PlanWithFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Resource;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.ObjectivesManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.SubProcess_Task;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;
import fr.belmerix.gind.workflow.report.GJaxbErrorReport;
import fr.belmerix.gind.workflow.report.GJaxbMessageType;
import fr.belmerix.gind.workflow.report.GJaxbProgressionReport;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Example: plans a use case end to end. Arguments: [--model FILE] [--campaign FILE] [objective=function ...];
 * with none, the shipped bakery model and its two objectives are planned.
 */
public class PlanExample {

    public static void main(String[] args) throws Exception {
        String modelJson = null;
        GJaxbCampaignConfiguration campaign = null;
        List<String> pairs = new ArrayList<>();
        // "--model" and "--campaign" consume the following argument through ++i. Any other
        // argument is kept as a pair, so "--model m.json A=B" reads m.json and yields the pairs
        // [A=B]. A flag given as the last argument has no value to read and ends in
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--model" -> modelJson = Files.readString(Path.of(args[++i]));
                case "--campaign" -> campaign = JSONJAXBContext.getInstance().unmarshall(Files.readString(Path.of(args[++i])), GJaxbCampaignConfiguration.class);
                default -> pairs.add(args[i]);
            }
        }
        // The default pairs only apply together with the bakery model; a custom --model with no
        // pairs leaves the list empty.
        if (modelJson == null) {
            // The resource is read whole and decoded as UTF-8; try-with-resources closes the
            // stream.
            try (InputStream bakery = PlanExample.class.getResourceAsStream("/example/bakery.json")) {
                modelJson = new String(bakery.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (pairs.isEmpty()) {
                pairs = List.of("Morning bread=Bake bread", "Clean shop=Sweep floor");
            }
        }
        GJaxbGenericModel model = JSONJAXBContext.getInstance().unmarshall(modelJson, GJaxbGenericModel.class);
        UsecaseModelManager uc = new UsecaseModelManager("example", "example", model, new CoreClient());
        try {
            PlanWithResourcesResolverResult result = plan(uc, pairs, campaign);
            print(result.getSolution().getProcess(), "");
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /** Plans the given pairs objective=function (names) of the model. */
    static PlanWithResourcesResolverResult plan(UsecaseModelManager uc, List<String> pairs, GJaxbCampaignConfiguration campaign) throws Exception {
        ObjectivesManager manager = null;
        List<PartialReduceSolutionWithFunctions> solutions = new ArrayList<>();
        for (String pair : pairs) {
            // The limit of 2 splits on the first '=' only, so "a=b=c" gives the objective "a" and
            // the function "b=c". Both names are stripped before matching.
            String[] names = pair.split("=", 2);
            // The first Plans edge whose objective bears that name wins; edges without an
            // objective are skipped.
            Plans plans = uc.findInstancesByClass(Plans.class).stream()
                    .filter(p -> p.getObjective() != null && p.getObjective().getName().equals(names[0].strip())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown objective: " + names[0].strip()));
            // A pair with no '=' has a single name, so no function can match and the message names
            // the whole pair instead.
            Function function = uc.findInstancesByClass(Function.class).stream()
                    .filter(f -> names.length > 1 && f.getName().equals(names[1].strip())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown function: " + (names.length > 1 ? names[1].strip() : "(none) in " + pair)));
            // The manager is overwritten on each pair, so the one from the last pair is passed to
            // the planner; with no pairs it stays null.
            manager = plans.getObjectivesManager();
            // Every pair becomes one partial solution, and all of them are solved together in a
            // single PlanWithFunctions.
            solutions.add(new PartialReduceSolutionWithFunctions(function, plans));
        }
        // The error report, message, queue and progression report are fresh objects that this
        // method never reads back.
        RioDefaultPlanner planner = new RioDefaultPlanner(uc, null, AbstractDeductionStrategy.ACTORS_SELECTION_MODE.PERSON_FIRST, 20,
                new GJaxbErrorReport(), new GJaxbMessageType(), new LinkedBlockingQueue<>(), new GJaxbProgressionReport(), false, false);
        return planner.solve(new PlanWithFunctions(manager, solutions, campaign));
    }

    /**
     * Each task line shows its name, its assigned actor or "-", its consumed resource names and
     * its expected start and end. A SubProcess_Task is followed by its own process indented four
     * more spaces, so nested lines sit under their task. The process's sequence flows and
     * properties come after its tasks.
     */
    static void print(Process process, String indent) {
        System.out.println(indent + "Process " + process.getName());
        for (Task t : process.getTasks()) {
            List<String> resources = new ArrayList<>();
            for (Resource<?> r : t.getConsumes().getResources()) {
                resources.add(r.getName());
            }
            System.out.println(indent + "  task " + t.getName() + " | actor " + (t.getAssignedActor() != null ? t.getAssignedActor().getName() : "-")
                    + " | resources " + resources + " | " + t.getExpectedStart() + " -> " + t.getExpectedEnd());
            if (t instanceof SubProcess_Task sub) {
                print(sub.getSubProcess(), indent + "    ");
            }
        }
        for (Sequence_Flow flow : process.getSequenceFlows()) {
            System.out.println(indent + "  flow " + label(flow.getModel().getSource()) + " -> " + label(flow.getModel().getTarget()));
        }
        // The "name" property is skipped because the header line already prints it.
        for (GJaxbProperty p : process.getModel().getProperty()) {
            if (!p.getName().equals("name")) {
                System.out.println(indent + "  " + p.getName() + ": " + p.getValue());
            }
        }
    }

    /**
     * Prefers a node's "name" property; an unnamed node falls back to the local part of its type's
     * qualified name.
     */
    private static String label(GJaxbNode node) {
        GJaxbProperty name = node.getProperty().stream().filter(p -> p.getName().equals("name")).findFirst().orElse(null);
        return name != null ? name.getValue() : node.getType().getLocalPart();
    }
}
