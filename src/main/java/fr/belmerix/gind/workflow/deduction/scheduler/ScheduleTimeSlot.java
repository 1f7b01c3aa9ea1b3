/*
 * A start-to-end interval with a name and an optional task, with conversion from arrays of domain
 * TimeSlot objects.
 */
package fr.belmerix.gind.workflow.deduction.scheduler;

import fr.belmerix.gind.workflow.deduction.domain.collaborative.TimeSlot;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class ScheduleTimeSlot {

	LocalDateTime start;
	LocalDateTime end;
	String name;
	ScheduleTask task;
	
	public ScheduleTimeSlot(LocalDateTime start, LocalDateTime end, String name) {
		this.start = start;
		this.end = end;
		this.name = name;
	}

	/**
	 * The name is copied from the task here, so renaming the task later leaves it unchanged.
	 */
	public ScheduleTimeSlot(LocalDateTime start, LocalDateTime end, ScheduleTask task) {
		this.start = start;
		this.end = end;
		this.task = task;
		this.name = task.name;
	}

	public ScheduleTask getTask() {
		return task;
	}

	public void setTask(ScheduleTask task) {
		this.task = task;
	}

	/**
	 * Intervals are half-open: 9:00–10:00 and 10:00–11:00 touch but do not overlap.
	 */
	public boolean overlapsWith(ScheduleTimeSlot other) {
		return start.isBefore(other.end) && end.isAfter(other.start);
	}

	/**
	 * The copy shares the same task object.
	 */
	public ScheduleTimeSlot copy() {
		ScheduleTimeSlot copy = null;
		if(task != null) {
			copy = new ScheduleTimeSlot(start, end, task);
		} else {
			copy = new ScheduleTimeSlot(start, end, name);
		}
		return copy;
	}
	
	@Override
	public String toString() {
		return "TimeSlot [start=" + start + ", end=" + end + ", name=" + name + "]";
	}
	
	/**
	 * One slot per input, in input order, none with a task.
	 */
	public static List<ScheduleTimeSlot> convertTimeSlots(TimeSlot[] tss) {
		List<ScheduleTimeSlot> res = new ArrayList<>();
		for(TimeSlot ts : tss) {
			res.add(convertTimeSlot(ts));
		}
		return res;
	}

	public static ScheduleTimeSlot convertTimeSlot(TimeSlot ts) {
		ScheduleTimeSlot res = new ScheduleTimeSlot(ts.getStart(), ts.getEnd(), ts.getName());
		return res;
	}
}
