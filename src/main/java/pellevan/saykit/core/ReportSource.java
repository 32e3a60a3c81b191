/*
 * Interface that supplies a logger and a reporter.
 */
package pellevan.saykit.core;

public interface ReportSource {
    Logger getLogger();

    Reporter getReporter();
}
