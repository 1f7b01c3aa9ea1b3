/*
 * Holds one task of a schedule: its inputs (duration, priority, actor, resources, prerequisites,
 * parallel partners, slack) and the start and end times the scheduler writes back. canBePlaced
 * reads the placed flag of each prerequisite, so a task becomes eligible only once all of them are
 * marked. latestEndShiftSeconds adds up slack along the worst prerequisite chain, and copy clones
 * a task with fresh dependency lists. The code-writer methods emit Java statements that recreate
 * the tasks, and each codeDeclaration output must come before any codeDependencyDeclaration that
 * names its variable.
 */
package fr.belmerix.gind.workflow.deduction.scheduler;

import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.resources.utils.NoNullList;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScheduleTask {

	/**
	 * One counter shared by all instances; each new task takes its current value and increments
	 * it, so tasks get 0, 1, 2 and so on, and the emitted code names them t0, t1, t2.
	 */
	static int VAR_INDEX_INDICE = 0;
	/**
	 * Assigned at construction, so a copy gets its own number rather than its source's.
	 */
	int var_index = VAR_INDEX_INDICE++;
	
	public String id;
	public String name;
	public int duration;
	public int priority;
	public ScheduleResource actor;
	public List<ScheduleResource> fixedResources = new ArrayList<>();
	public List<ScheduleResource> moveResources = new ArrayList<>();

	private LocalDateTime earliestStartTime; // Constraint

	// Dependencies
	public List<ScheduleTask> prerequisites = new ArrayList<>();
	public List<ScheduleTask> parallelTasks = new ArrayList<>();
	
	public Set<String> exclusiveTaskIds = new HashSet<>();
	public int durationSlack = 0;

	// Scheduling
	public LocalDateTime startTime; // Computed by scheduler
	public LocalDateTime endTime;
	 
	/**
	 * Graph links kept apart from prerequisites; the printers walk these lists, not prerequisites.
	 */
	List<ScheduleTask> directSuccessors = new NoNullList<>();
	List<ScheduleTask> directPredecessors = new NoNullList<>();
	boolean isStartEvent = false;
	boolean isEndEvent = false;
	 
	boolean placed = false;
	boolean isParallelTask = false;

	public enum Mode {
		BLOCKING, NON_BLOCKING
	}

	Mode mode = Mode.NON_BLOCKING;

	Plans plans = null;
	boolean mainTask = false;
	
	public ScheduleTask(String id, String name, int duration, int priority, ScheduleResource actor) {
		this.id = id;
		this.name = name;
		this.duration = duration;
		this.priority = priority;
		this.actor = actor;
	}

	public String getName() {
		return name;
	}

	public ScheduleResource getActor() {
		return actor;
	}

	public LocalDateTime getStartTime() {
		return startTime;
	}

	public LocalDateTime getEndTime() {
		return endTime;
	}

	public boolean isParallelTask() {
		return isParallelTask;
	}

	public void setParallelTask(boolean isParallelTask, Mode mode) {
		this.isParallelTask = isParallelTask;
		this.mode = mode;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * Truncates to the minute, so 10:15:42.5 is stored as 10:15; null leaves the time unset.
	 */
	public void setStartTime(LocalDateTime startTime) {
		this.startTime = startTime;
		if (this.startTime != null)
			this.startTime = this.startTime.withSecond(0).withNano(0);
	}

	/**
	 * Same minute truncation as setStartTime.
	 */
	public void setEndTime(LocalDateTime endTime) {
		this.endTime = endTime;
		if (this.endTime != null)
			this.endTime = this.endTime.withSecond(0).withNano(0);
	}

	public List<ScheduleResource> getMoveResources() {
		return moveResources;
	}

	public String getMoveResourcesString() {
		return moveResources.toString();
	}
	
	public boolean isStartEvent() {
		return isStartEvent;
	}

	public boolean isEndEvent() {
		return isEndEvent;
	}
	
	public void setEarliestStartTime(LocalDateTime earliestStartTime) {
		this.earliestStartTime = earliestStartTime;
	}

	public LocalDateTime getEarliestStartTime() {
		return earliestStartTime;
	}

	public List<ScheduleTask> getDirectSuccessors() {
		return directSuccessors;
	}

	public List<ScheduleTask> getDirectPredecessors() {
		return directPredecessors;
	}
	
	/**
	 * Parallel tasks never qualify here, whatever their prerequisites, and a task with no
	 * prerequisites qualifies at once. Only direct prerequisites are checked.
	 */
	public boolean canBePlaced() {
		// A non-parallel task can be placed once all of its prerequisites are placed
		if (isParallelTask) {
			return false;
		}
		for (ScheduleTask prereq : prerequisites) {
			if (!prereq.placed) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Searches depth-first through prerequisites of prerequisites, so a task two or more steps
	 * back also counts; a task with no prerequisites returns false.
	 */
	public boolean isPrerequisite(ScheduleTask task) {
		if (prerequisites.contains(task)) {
			return true;
		}
		for (ScheduleTask preSt : prerequisites) {
			if (preSt.isPrerequisite(task)) {
				return true;
			}
		}
		return false;
	}

	public long latestEndShiftSeconds() {
		return latestEndShiftSeconds(new HashMap<>());
	}
	
	/**
	 * Memoised recursion: the largest shift among the prerequisites plus this task's own
	 * durationSlack. Example: A (slack 5, no prerequisites) gives 5; B (slack 3, prerequisite A)
	 * gives 5 + 3 = 8; C (slack 0, prerequisites A and B) gives max(5, 8) = 8, and A is computed
	 * only once.
	 */
	private long latestEndShiftSeconds(Map<ScheduleTask, Long> shifts) {
		Long known = shifts.get(this);
		if (known != null)
			return known;
		// Storing 0 before recursing means a prerequisite chain that leads back here reads 0
		// instead of recursing without end.
		shifts.put(this, 0L);
		long before = 0L;
		for (ScheduleTask prerequisite : prerequisites) {
			before = Math.max(before, prerequisite.latestEndShiftSeconds(shifts));
		}
		long shift = before + durationSlack;
		shifts.put(this, shift);
		return shift;
	}
	
	/**
	 * The resource lists and exclusiveTaskIds are the same objects as the source's, so adding to
	 * one task's list changes the other's. The four dependency lists are new lists that hold the
	 * same task objects.
	 */
	public ScheduleTask copy() {
		ScheduleTask copy = new ScheduleTask(id, name, duration, priority, actor);
		copy.earliestStartTime = earliestStartTime;
		copy.startTime = startTime;
		copy.endTime = endTime;
		copy.fixedResources = fixedResources;
		copy.moveResources = moveResources;
		copy.placed = placed;
		copy.isStartEvent = isStartEvent;
		copy.isEndEvent = isEndEvent;
		copy.plans = plans;
		copy.mainTask = mainTask;
		copy.isParallelTask = isParallelTask;
		copy.mode = mode;
		copy.exclusiveTaskIds = exclusiveTaskIds;
		copy.durationSlack = durationSlack;
		copy.parallelTasks.addAll(parallelTasks);
		copy.prerequisites.addAll(prerequisites);
		copy.directSuccessors.addAll(directSuccessors);
		copy.directPredecessors.addAll(directPredecessors);
		return copy;
	}
	
	//---------------------------------------------------------------------------------------
	// Code writer
	//---------------------------------------------------------------------------------------
	
	public String codeDeclaration() throws Exception {
		// Emits lines for variable t<var_index>, then adds it to a tasks list that the generated
		// code must already declare. actor must be non-null. Resources are recreated from id and
		// name only.
		StringBuffer code = new StringBuffer();
		code.append("ScheduleTask t" + var_index + " = new ScheduleTask(\"" + id + "\", \"" + name + "\", " + duration + ", " + priority + ", new ScheduleResource(\"" + actor.getId() + "\", \"" + actor.getName() + "\", null));\n");
		for(ScheduleResource fixedResource : this.fixedResources) {
			code.append("t" + var_index + ".fixedResources.add(new ScheduleResource(\"" + fixedResource.getId() + "\", \"" + fixedResource.getName() + "\", null));\n");
		}
		for(ScheduleResource moveResource : this.moveResources) {
			code.append("t" + var_index + ".moveResources.add(new ScheduleResource(\"" + moveResource.getId() + "\", \"" + moveResource.getName() + "\", null));\n");
		}
		// Only tasks without prerequisites get an earliest start, taken from the plan's expected
		// date.
		if (prerequisites.isEmpty() && plans != null && plans.getExpectedEarliestStartDate() != null) {
			code.append("t" + var_index + ".earliestStartTime = LocalDateTime.parse(\"" +  plans.getExpectedEarliestStartDate() + "\");\n");
		}
		code.append("tasks.add(t" + var_index + ");\n");
		return code.toString();
	}
	

	/**
	 * Refers to other tasks only by their t<n> names. Each parallel link is written in both
	 * directions, so two tasks that list each other produce each add twice.
	 */
	public String codeDependencyDeclaration() {
		StringBuffer code = new StringBuffer();
		for(ScheduleTask pt : prerequisites) {
			code.append("t" + var_index + ".prerequisites.add(t" + pt.var_index + ");\n");
		}
		for(ScheduleTask pt : parallelTasks) {
			code.append("t" + var_index + ".parallelTasks.add(t" + pt.var_index + ");\n");
			code.append("t" + pt.var_index + ".parallelTasks.add(t" + var_index + ");\n");
		}
		return code.toString();
	}
	//---------------------------------------------------------------------------------------
	
	@Override
	public String toString() {
		return "[name=" + name + ", actor=" + actor + ", fixedResources=" + fixedResources + ", duration=" + duration
				+ ", priority=" + priority + ", startTime=" + startTime + ", endTime=" + endTime + ", placed=" + placed
				+ "]";
	}
}
