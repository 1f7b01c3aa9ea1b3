// Stand-in for the maker's process console graph printer (the maker's workflow-utils module, which can't be had).
package fr.belmerix.gind.workflow.utils.io;

public class ProcessConsoleGraphPrinter {

    /** When true, the schedule printer also shows its graph (see JGraphXAdapterDemo). */
    public static boolean IN_JUNIT_TEST = false;
}
