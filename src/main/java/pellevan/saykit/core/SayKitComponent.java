/*
 * Interface that hands a component the shared SayKit core services it depends on, each through one
 * getter.
 */
package pellevan.saykit.core;

public interface SayKitComponent {
   Clock getClock();

   CrashTracker getTracker();

   Scheduler getScheduler();

   Logger getLogger();

   SessionStore getSessionStore();

   Network getNetwork();

   RemoteConfig getRemoteConfig();

   Settings getSettings();

   Storage getStorage();
}
