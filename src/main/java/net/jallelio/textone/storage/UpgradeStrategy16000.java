/*
 * Extends the 15000 schema steps with an installation id kept as the setting row named
 * installation. create writes one after the base schema is built, and upgrade writes a fresh one
 * for any database older than 16000 after running the older upgrade.
 */
package net.jallelio.textone.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.UUID;

import net.jallelio.textone.platform.Log;
import net.jallelio.textone.platform.Platform;

/**
 * Database upgrades for version 16000.
 */
public class UpgradeStrategy16000 extends UpgradeStrategy15000 {

  /**
   * Takes the 36-character text of a random UUID and removes its four hyphens, leaving 32 hex
   * digits.
   */
  private String generateInstallationID() {
    return UUID.randomUUID().toString().replaceAll("-", "");
  }

  /**
   * Runs in its own transaction: it updates first and inserts only when no row changed, so the
   * newest id replaces any earlier one.
   */
  private void setInstallationID(SQLiteDatabase db, String id) throws Exception {
    db.beginTransaction();
    try {
      ContentValues values = new ContentValues();
      values.put("value", id);

      int i = db.update(TABLE_SETTING, values, "name = ?", new String[] { "installation" });
      if (i == 0) {
        ContentValues values2 = new ContentValues();
        values2.put("name", "installation");
        values2.put("value", id);

        db.insert(TABLE_SETTING, null, values2);
      }

      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }

  }

  @Override
  public void create(int version, SQLiteDatabase db, Platform platform, Log log)
      throws Exception {
    super.create(version, db, platform, log);

    // Create the installation id here, upgrades are done in upgrade(..)
    setInstallationID(db, generateInstallationID());
  }

  @Override
  public void upgrade(int oldVersion, SQLiteDatabase db, Platform platform, Log log)
      throws Exception {
    // E.g. from 14000 both the message rebuild and a new id run; from 15000 the base upgrade skips
    // its work and only the id is written.
    if (oldVersion < 16000) {
      super.upgrade(oldVersion, db, platform, log);

      setInstallationID(db, generateInstallationID());
    }
  }
}
