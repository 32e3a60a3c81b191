/*
 * Reads the SayKit version and app key from the application manifest's meta-data when constructed,
 * so a built instance always holds a positive version and a non-null app key. The version name
 * comes from the same meta-data and is empty when it is missing.
 */
package pellevan.saykit.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import pellevan.shared.util.StringKt;

public final class SdkInfoImpl {
   public final ServiceLocator dependencies;
   public final int code;
   public final String name;
   public final String appKey;

   public SdkInfoImpl(ServiceLocator dependencies) {
      this.dependencies = dependencies;
      try {
         Context context = dependencies.getApplication();
         // GET_META_DATA is needed for metaData to be filled in.
         Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
         // A missing key reads as 0, which the check below rejects like any other non-positive
         // value.
         int sdkVersion = metaData.getInt("pellevan.saykit.version");
         if (sdkVersion <= 0) {
            throw new IllegalArgumentException("Failed to get SayKit version");
         }

         String key = StringKt.trimOrNullIfBlank(metaData.getString("pellevan.saykit.appKey", null));
         if (key == null) {
            throw new IllegalArgumentException("Failed to get SayKit app key");
         }

         this.code = sdkVersion;
         this.name = StringKt.getOrEmpty(metaData.getString("pellevan.saykit.versionName", null));
         this.appKey = key;
      } catch (Throwable error) {
         // Every failure, including a checked package lookup exception, leaves the constructor
         // unchanged and unwrapped.
         throw sneakyThrow(error);
      }
   }

   // Rethrows any throwable, checked ones included, without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
