// Stand-in for the workflow report JAXB enum (the maker's module, which can't be had).
package fr.belmerix.gind.workflow.report;

/** How many solutions a deduction looks for. */
public enum GJaxbDeductionModeType {
    FIRST_SOLUTION,
    ALL_SOLUTIONS
}
