/*
 * Receives violations from AnalyzeEngine; returning false stops delivery, and close ends it.
 */
package ac.analysis;

public interface ViolationListener {
    public boolean violationFound( Violation violation);
    public void close();
}
