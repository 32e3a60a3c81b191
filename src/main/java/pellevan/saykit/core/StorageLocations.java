/*
 * Resolves the app's files, external files and shared-preferences directories from the context,
 * each only on first access, and then caches each one in its Lazy.
 */
package pellevan.saykit.core;

import android.content.Context;

import java.io.File;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class StorageLocations implements StorageDirs, StorageDeps {
   public final StorageDeps deps;
   public final Lazy externalFilesDir;
   public final Lazy filesDir;
   public final Lazy sharedPrefsDir;

   public StorageLocations(DependencyGraph graph) {
      this.deps = graph;
      this.externalFilesDir = LazyKt.lazy(() -> resolveExternalFilesDir(this));
      this.filesDir = LazyKt.lazy(() -> resolveFilesDir(this));
      this.sharedPrefsDir = LazyKt.lazy(() -> resolveSharedPrefsDir(this));
   }

   @Override
   public final Context getContext() {
      return this.deps.getContext();
   }

   public static final File resolveFilesDir(StorageLocations storage) {
      return storage.deps.getContext().getFilesDir();
   }

   public static final File resolveExternalFilesDir(StorageLocations storage) {
      // Passing null asks for the base external directory; Android returns null when external
      // storage is unavailable.
      return storage.deps.getContext().getExternalFilesDir(null);
   }

   public static final File resolveSharedPrefsDir(StorageLocations storage) {
      // Sibling of filesDir: if filesDir is <app>/files, this is <app>/shared_prefs. mkdirs
      // creates it when absent, and its result is ignored.
      File dir = new File(((File) storage.filesDir.getValue()).getParentFile(), "shared_prefs");
      dir.mkdirs();
      return dir;
   }
}
