/*
 * Interface that supplies session, language, privacy, date-time and formatting, install, segment,
 * player profile, server clock, device id, level progress, attribution, country code, connection
 * and app information. It declares only getters and holds no state.
 */
package pellevan.saykit.core;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.common.DateTimeFormatter;

public interface ClockComponent {
    SessionStorage getSession();

    AppLanguage getAppLanguage();

    PrivacySettings getPrivacySettings();

    CurrentDateTime getCurrentDateTime();

    InstallInfo getInstallInfo();

    SegmentInfo getSegmentInfo();

    PlayerProfile getPlayerProfile();

    ServerClock getServerClock();

    DeviceIdSource getDeviceIdSource();

    LevelProgress getLevelProgress();

    AttributionInfo getAttributionInfo();

    CountryCode getCountryCode();

    ConnectionInfo getConnectionInfo();

    AppInfo getAppInfo();

    DateTimeFormatter getDateTimeFormatter();
}
