package fr.belmerix.gind.workflow.deduction.resources;

/**
 * Signals a failure to assign resources to a task.
 */
public class ResourceAssignmentException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResourceAssignmentException(String message) {
        super(message);
    }

    public ResourceAssignmentException(String message, Throwable cause) {
        super(message, cause);
    }

    /** {@code true} if a resource-assignment failure is found along the causal chain of {@code t}. */
    public static boolean isResourceAssignmentFailure(Throwable t) {
        // Follows getCause() upward, so a resource failure wrapped by other exceptions is still
        // detected; a null argument returns false.
        while (t != null) {
            if (t instanceof ResourceAssignmentException) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }
}
