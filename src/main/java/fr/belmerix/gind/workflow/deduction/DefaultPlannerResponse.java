/*
 * Builds a generic model ("bloc") that lays out a solution's main task together with the tasks it
 * is related to through Supports, Needs and Implies, joined by Sequence_Flow edges. The
 * constructor builds the bloc once, and the getters return it and the solution it came from.
 * createTasksBloc seeds the bloc with the main task's node. addNeedsImpliesSupportsOnTask then
 * walks the relations recursively, adding every node and edge to that one shared bloc. For each
 * task the calls run in a fixed order: Supports first, because its result gives the attach points
 * that the Needs and Implies calls use.
 */
package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbSimplePotentialitiesManagement;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.workflow.deduction.domain.AbstractModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.SolutionWithTasksAndAssignedActors;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.Parallel_Gateway;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;

public class DefaultPlannerResponse {
	/**
	 * Filled once by the constructor and never reassigned afterwards.
	 */
	private GJaxbGenericModel blocTaskBySolutions;
	private SolutionWithTasksAndAssignedActors solutionWithActors;
	private GJaxbSimplePotentialitiesManagement simplePotentialitiesManagement;

	public DefaultPlannerResponse(SolutionWithTasksAndAssignedActors solutionWithActors,
			GJaxbSimplePotentialitiesManagement simplePotentialitiesManagement) throws Exception {
		this.solutionWithActors = solutionWithActors;
		this.simplePotentialitiesManagement = simplePotentialitiesManagement;
		// Must come after both assignments, since createTasksBloc reads solutionWithActors and the
		// recursion reads the tasks' relations.
		this.blocTaskBySolutions = createTasksBloc();
	}

	public GJaxbGenericModel getBlocTaskBySolutions() {
		return blocTaskBySolutions;
	}

	public SolutionWithTasksAndAssignedActors getSolution() {
		return solutionWithActors;
	}

	/**
	 * create genericModel of set of tasks and theirs needs,supports and implies.
	 * 
	 * @return GJaxbGenericModel
	 * @throws Exception
	 */
	private GJaxbGenericModel createTasksBloc() throws Exception {
		GJaxbGenericModel bloc = new GJaxbGenericModel();
		bloc.setGlobalProperties(new GJaxbGenericModel.GlobalProperties());
		bloc.setName("Bloc for " + solutionWithActors);
		// The main task's node is added before any relation, so every later edge has this node, or
		// a gateway wrapped around it, as an endpoint.
		Task mainTask = solutionWithActors.getMainTask();
		bloc.getNode().add(mainTask.getModel());
		// Returns [input gateway, output gateway] when the main task has supporters, otherwise
		// [main task node, main task node]; index 0 is where Needs edges arrive and index 1 is
		// where Implies edges leave.
		List<GJaxbNode> newItemAfterSupp = addNeedsImpliesSupportsOnTask(GenericModelHelper.collab("Supports"),
				mainTask, mainTask.getModel(), bloc);
		addNeedsImpliesSupportsOnTask(GenericModelHelper.collab("Needs"), mainTask, newItemAfterSupp.get(0), bloc);
		addNeedsImpliesSupportsOnTask(GenericModelHelper.collab("Implies"), mainTask, newItemAfterSupp.get(1), bloc);
		return bloc;
	}

	/**
	 * Adds to bloc the tasks that task has in the given direction, wires each one to
	 * itemToConnect, and recurses into each. The result always has two elements: the new gateway
	 * pair for Supports with at least one supporter, otherwise itemToConnect twice.
	 */
	private List<GJaxbNode> addNeedsImpliesSupportsOnTask(QName requisiteDirection, Task task,
			GJaxbNode itemToConnect, GJaxbGenericModel bloc) throws Exception {
		List<GJaxbNode> newItemToConnect = new ArrayList<GJaxbNode>();
		// Null is only returned for a direction other than the three handled ones; the guard then
		// skips straight to the fallback result.
		List<Task> requisiteTasks = findNeedsImpliesSupportsTasks(task, requisiteDirection);
		if (requisiteTasks != null && !requisiteTasks.isEmpty()) {
			GJaxbNode inputGateway = null;
			GJaxbNode outputGateway = null;
			// Only one gateway pair is made per call, and all supporters of this task share it.
			if (requisiteDirection.getLocalPart().equals("Supports")) {
				inputGateway = EffectiveMetaModelPluginManager.getInstance()
						.createNodeConcept(GenericModelHelper.collab("Parallel_Gateway"));
				inputGateway.setId("gateway_" + UUID.randomUUID().toString());
				Parallel_Gateway inputgate = new Parallel_Gateway(inputGateway, task.getFunction().getUcManager());
				// Each gateway is wrapped as a Parallel_Gateway and registered with the task
				// function's UcManager, alongside its node being placed in the bloc.
				task.getFunction().getUcManager().addAll(new AbstractModel[] { inputgate });
				GenericModelHelper.findProperty("name", inputGateway.getProperty())
						.setValue("input gateway to support");
				outputGateway = EffectiveMetaModelPluginManager.getInstance()
						.createNodeConcept(GenericModelHelper.collab("Parallel_Gateway"));
				outputGateway.setId("gateway_" + UUID.randomUUID().toString());
				Parallel_Gateway outputgate = new Parallel_Gateway(outputGateway, task.getFunction().getUcManager());
				task.getFunction().getUcManager().addAll(new AbstractModel[] { outputgate });
				GenericModelHelper.findProperty("name", outputGateway.getProperty())
						.setValue("output gateway to support");

				bloc.getNode().add(inputGateway);
				bloc.getNode().add(outputGateway);
				newItemToConnect.add(inputGateway);
				newItemToConnect.add(outputGateway);
			}
			// Each requisite's node is added to the bloc before its edge is built, and then the
			// same Supports, Needs, Implies sequence is applied to the requisite itself.
			for (Task requisiteTask : requisiteTasks) {
				bloc.getNode().add(requisiteTask.getModel());
				String edgeNature = "Functional";
				if (requisiteDirection.getLocalPart().equals("Needs")) {
					// The edge runs from the needed task into itemToConnect, so the needed task
					// comes first in the flow.
					GJaxbEdge requisiteEdge = GenericModelHelper.createEdgeBetweenNodes(requisiteTask.getModel(),
							itemToConnect, GenericModelHelper.collab("Sequence_Flow"),
							GJaxbRelationModeType.ASSOCIATION);
					GenericModelHelper.findProperty("nature", requisiteEdge.getProperty(), true).setValue(edgeNature);
					bloc.getEdge().add(requisiteEdge);
					// new item to connect is the requisite
					List<GJaxbNode> newItemAfterSupp = addNeedsImpliesSupportsOnTask(
							GenericModelHelper.collab("Supports"), requisiteTask, requisiteTask.getModel(), bloc);
					addNeedsImpliesSupportsOnTask(GenericModelHelper.collab("Needs"), requisiteTask,
							newItemAfterSupp.get(0), bloc);
					addNeedsImpliesSupportsOnTask(GenericModelHelper.collab("Implies"), requisiteTask,
							newItemAfterSupp.get(1), bloc);

				} else if (requisiteDirection.getLocalPart().equals("Implies")) {
					// The edge runs from itemToConnect out to the implied task, so the implied
					// task comes after.
					GJaxbEdge requisiteEdge = GenericModelHelper.createEdgeBetweenNodes(itemToConnect,
							requisiteTask.getModel(), GenericModelHelper.collab("Sequence_Flow"),
							GJaxbRelationModeType.ASSOCIATION);
					GenericModelHelper.findProperty("nature", requisiteEdge.getProperty(), true).setValue(edgeNature);
					bloc.getEdge().add(requisiteEdge);
					// new item to connect is the requisite
					List<GJaxbNode> newItemAfterSupp = addNeedsImpliesSupportsOnTask(
							GenericModelHelper.collab("Supports"), requisiteTask, requisiteTask.getModel(), bloc);
					addNeedsImpliesSupportsOnTask(GenericModelHelper.collab("Needs"), requisiteTask,
							newItemAfterSupp.get(0), bloc);
					addNeedsImpliesSupportsOnTask(GenericModelHelper.collab("Implies"), requisiteTask,
							newItemAfterSupp.get(1), bloc);
				} else if (requisiteDirection.getLocalPart().equals("Supports")) {

					// The supporter and the supported task both start from the input gateway and
					// join at the output gateway, so they run side by side.
					GJaxbNode supportsTask = requisiteTask.getModel();

					// input gateway to supports task
					GJaxbEdge iGToSupport = GenericModelHelper.createEdgeBetweenNodes(inputGateway, supportsTask,
							GenericModelHelper.collab("Sequence_Flow"), GJaxbRelationModeType.ASSOCIATION);
					GenericModelHelper.findProperty("nature", iGToSupport.getProperty(), true).setValue(edgeNature);

					// input gateway to supported task
					GJaxbEdge igToTask = GenericModelHelper.createEdgeBetweenNodes(inputGateway, task.getModel(),
							GenericModelHelper.collab("Sequence_Flow"), GJaxbRelationModeType.ASSOCIATION);
					GenericModelHelper.findProperty("nature", igToTask.getProperty(), true).setValue(edgeNature);

					// supports task to output gateway
					GJaxbEdge supportToOg = GenericModelHelper.createEdgeBetweenNodes(supportsTask, outputGateway,
							GenericModelHelper.collab("Sequence_Flow"), GJaxbRelationModeType.ASSOCIATION);
					GenericModelHelper.findProperty("nature", supportToOg.getProperty(), true).setValue(edgeNature);
					// supported task to output gateway
					GJaxbEdge taskToOg = GenericModelHelper.createEdgeBetweenNodes(task.getModel(), outputGateway,
							GenericModelHelper.collab("Sequence_Flow"), GJaxbRelationModeType.ASSOCIATION);
					GenericModelHelper.findProperty("nature", taskToOg.getProperty(), true).setValue(edgeNature);

					// These two edges are added once for every supporter. The two edges to the
					// supported task are built on every pass but kept only on the first.
					bloc.getEdge().add(iGToSupport);
					bloc.getEdge().add(supportToOg);
					// the supported task is linked to the gateways once, whatever its number of supporters
					if (requisiteTask == requisiteTasks.get(0)) {
						bloc.getEdge().add(igToTask);
						bloc.getEdge().add(taskToOg);
					}
					// new item to connect is the requisite
					List<GJaxbNode> newItemAfterSupp = addNeedsImpliesSupportsOnTask(
							GenericModelHelper.collab("Supports"), requisiteTask, requisiteTask.getModel(), bloc);
					addNeedsImpliesSupportsOnTask(GenericModelHelper.collab("Needs"), requisiteTask,
							newItemAfterSupp.get(0), bloc);
					addNeedsImpliesSupportsOnTask(GenericModelHelper.collab("Implies"), requisiteTask,
							newItemAfterSupp.get(1), bloc);
				}
			}
		}
		// For example, a task with no supporters, or a Needs or Implies call, leaves the list
		// empty. The caller then gets [item, item] and keeps connecting to the same node.
		if (newItemToConnect.isEmpty()) {
			newItemToConnect.add(itemToConnect);
			newItemToConnect.add(itemToConnect);

		}

		return newItemToConnect;

	}

	/**
	 * Compares the full QName, while the caller branches only on the local part. Each map's values
	 * are copied into a fresh list, so the caller iterates a list that is separate from the task's
	 * own map.
	 */
	private List<Task> findNeedsImpliesSupportsTasks(Task preceedingTask, QName requisiteDirection) throws Exception {
		// needs
		if (requisiteDirection.equals(GenericModelHelper.collab("Needs"))) {
			return new ArrayList<>(preceedingTask.getNeedsTasks().values());
		}

		else if (requisiteDirection.equals(GenericModelHelper.collab("Implies"))) {
			return new ArrayList<>(preceedingTask.getImpliesTasks().values());
		} else if (requisiteDirection.equals(GenericModelHelper.collab("Supports"))) {
			return new ArrayList<>(preceedingTask.getSupportsTasks().values());
		}
		// Reached only for a direction other than Needs, Implies or Supports.
		return null;

	}

}
