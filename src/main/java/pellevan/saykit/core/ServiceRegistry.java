/*
 * Interface giving a component the purchase, key, security and other shared services it depends
 * on.
 */
package pellevan.saykit.core;

public interface ServiceRegistry {
   KeyStore getKeyStore();

   Purchases getPurchases();

   Scheduler getScheduler();

   Logger getLogger();

   Clock getClock();

   CrashTracker getTracker();

   Settings getSettings();

   Security getSecurity();
}
