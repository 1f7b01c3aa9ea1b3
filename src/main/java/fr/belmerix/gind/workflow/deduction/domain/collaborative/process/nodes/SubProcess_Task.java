package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;

import java.util.List;

/**
 * A task holding a sub-process (node "SubProcess_Task"): a loop, a nominal or a corrective
 * sub-process. Its sub-process is created empty, and its tasks, events and flows are those of it.
 */
public class SubProcess_Task extends Task {

    private Process subProcess;

    public SubProcess_Task(String name, UsecaseModelManager uc) {
        super("SubProcess_Task", name, uc);
        subProcess = new Process(name, GJaxbStatusType.ACTIVE, uc);
    }

    public Process getSubProcess() {
        return subProcess;
    }

    public void setSubProcess(Process subProcess) {
        this.subProcess = subProcess;
    }

    public Task[] getTasks() {
        return subProcess.getTasks();
    }

    public void addTask(Task task) {
        subProcess.addTask(task);
    }

    public Start_Event getStartEvent() {
        return subProcess.getStartEvent();
    }

    public End_Event getEndEvent() {
        return subProcess.getEndEvent();
    }

    public List<Sequence_Flow> getSequenceFlows() {
        return subProcess.getSequenceFlows();
    }
}
