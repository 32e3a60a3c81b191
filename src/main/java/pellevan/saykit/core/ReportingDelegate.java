/*
 * Gives reporting code the analytics of the wrapped AppComponent and holds a mutable reporting
 * config.
 */
package pellevan.saykit.core;

public final class ReportingDelegate implements Reporting, ReportingDependencies {
    public final ReportingDependencies delegate;
    public ReportingConfig config;

    public ReportingDelegate(AppComponent delegate) {
        this.delegate = delegate;
        // Config starts as DefaultReportingConfig(0) until replaced.
        this.config = new DefaultReportingConfig(0);
    }

    @Override
    public Analytics getAnalytics() {
        return delegate.getAnalytics();
    }
}
