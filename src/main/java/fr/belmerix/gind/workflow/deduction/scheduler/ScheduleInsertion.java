/*
 * Holds one insertion choice for a task in a schedule: its kind (in sequence or in parallel) and
 * the neighbouring tasks it relates to. toString shows the type and the names of the after and
 * before tasks.
 */
package fr.belmerix.gind.workflow.deduction.scheduler;

public class ScheduleInsertion {
    public enum InsertionType {
        IN_SEQUENCE("IN_SEQUENCE"), IN_PARRALLEL("IN_PARRALLEL");
        final String name;

        InsertionType(String n) {
            name = n;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    InsertionType type = null;
    ScheduleTask insertAfterTask = null;
    ScheduleTask insertBeforeTask = null;
    ScheduleTask parralelizeWithTask = null;

    @Override
    public String toString() {
        // A missing neighbour prints as an empty name rather than "null".
        String insertAfterTaskName = insertAfterTask != null ? insertAfterTask.name : "";
        String insertBeforeTaskName = insertBeforeTask != null ? insertBeforeTask.name : "";
        return "[type=" + type + ", insertAfterTask=" + insertAfterTaskName + ", insertBeforeTask=" + insertBeforeTaskName + "]";
    }
}
