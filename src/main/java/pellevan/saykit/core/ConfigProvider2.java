/*
 * Interface supplying user config and analytics.
 */
package pellevan.saykit.core;

public interface ConfigProvider2 {
    UserConfig getUserConfig();

    Analytics getAnalytics();
}
