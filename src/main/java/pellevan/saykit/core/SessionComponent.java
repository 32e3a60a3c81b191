package pellevan.saykit.core;

import pellevan.shared.platform.CurrentDuration;

public interface SessionComponent {
    AdSettings getAdSettings();

    ReportService getReportService();

    Logger getLogger();

    EventSender getEventLogger();

    Storage getStorage();

    CurrentDuration getCurrentDuration();
}
