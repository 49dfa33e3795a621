/*
 * Chooses an UpgradeStrategy from the new schema version and hands it the database to build or
 * migrate, logging the step first; strategy exceptions reach the caller unchanged.
 */
package net.jallelio.textone.storage;

import android.database.sqlite.SQLiteDatabase;

import net.jallelio.textone.platform.Log;
import net.jallelio.textone.platform.Platform;

/**
 * Picks the upgrade strategy that fits the app's version and lets it build or migrate the schema.
 */
public class Compatibility {

  /**
   * Schema and data migration of one app version.
   */
  public interface UpgradeStrategy {
    void create(int oldVersion, SQLiteDatabase db, Platform platform, Log log) throws Exception;

    void upgrade(int oldVersion, SQLiteDatabase db, Platform platform, Log log) throws Exception;
  }

  /**
   * No instances; only the static entry points are used.
   */
  private Compatibility() {
  }

  /**
   * Thresholds are checked highest first, so 16500 selects UpgradeStrategy16000, 15200 selects
   * UpgradeStrategy15000, and anything below 15000, zero or negative included, gets
   * UpgradeStrategy9024.
   */
  private static UpgradeStrategy strategy(int newVersion) {
    if (newVersion >= 16000) {
      return new UpgradeStrategy16000();
    } else if (newVersion >= 15000) {
      return new UpgradeStrategy15000();
    }
    return new UpgradeStrategy9024();
  }

  public static void create(int oldVersion, int newVersion, SQLiteDatabase db, Platform platform,
      Log log) throws Exception {
    log.info(String.format("Creating schema of version %d", newVersion));
    strategy(newVersion).create(oldVersion, db, platform, log);
  }

  public static void upgrade(int oldVersion, int newVersion, SQLiteDatabase db, Platform platform,
      Log log) throws Exception {
    log.info(String.format("Upgrading schema from version %d to %d", oldVersion, newVersion));
    // A new strategy object is built on each call; none is cached.
    strategy(newVersion).upgrade(oldVersion, db, platform, log);
  }
}
