/*
 * Plain holder for one int setting that starts at 0 and has no synchronization.
 */
package pellevan.saykit.core;

public final class ReloadConfigResponse {
   private int reloadConfig;

   public final int getReloadConfig() {
      return this.reloadConfig;
   }

   public final void setReloadConfig(int reloadConfig) {
      this.reloadConfig = reloadConfig;
   }
}
