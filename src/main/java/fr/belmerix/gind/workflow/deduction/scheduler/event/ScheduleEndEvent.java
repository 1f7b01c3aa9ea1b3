/*
 * Marker for a schedule's end; its id is "EndEvent_" plus a random UUID.
 */
package fr.belmerix.gind.workflow.deduction.scheduler.event;

import java.util.UUID;

public class ScheduleEndEvent {
	
	public String id = getClass().getSimpleName().replace("Schedule", "") + "_" + UUID.randomUUID().toString();
	public String name = "End";
	
}
