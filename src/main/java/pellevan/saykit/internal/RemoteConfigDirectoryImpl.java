/*
 * Resolves the app's files directory (where the remote config is kept), external files and
 * shared-preferences directories from the context, each only on first access, and then caches
 * each one in its Lazy.
 */
package pellevan.saykit.internal;

import android.content.Context;

import java.io.File;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class RemoteConfigDirectoryImpl {
   public final ServiceLocator deps;
   public final Lazy externalFilesDir;
   public final Lazy<File> directory;
   public final Lazy<File> sharedPrefsDir;

   public RemoteConfigDirectoryImpl(ServiceLocator dependencies) {
      this.deps = dependencies;
      this.externalFilesDir = LazyKt.lazy(() -> resolveExternalFilesDir(this));
      this.directory = LazyKt.lazy(() -> resolveFilesDir(this));
      this.sharedPrefsDir = LazyKt.lazy(() -> resolveSharedPrefsDir(this));
   }

   public final Context getContext() {
      return this.deps.getContext();
   }

   public static final File resolveFilesDir(RemoteConfigDirectoryImpl storage) {
      return storage.deps.getContext().getFilesDir();
   }

   public static final File resolveExternalFilesDir(RemoteConfigDirectoryImpl storage) {
      // Passing null asks for the base external directory; Android returns null when external
      // storage is unavailable.
      return storage.deps.getContext().getExternalFilesDir(null);
   }

   public static final File resolveSharedPrefsDir(RemoteConfigDirectoryImpl storage) {
      // Sibling of filesDir: if filesDir is <app>/files, this is <app>/shared_prefs. mkdirs
      // creates it when absent, and its result is ignored.
      File dir = new File(storage.directory.getValue().getParentFile(), "shared_prefs");
      dir.mkdirs();
      return dir;
   }
}
