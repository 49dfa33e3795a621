/*
 * Checked exception for storage failures, carrying an optional message and cause.
 */
package net.jallelio.textone.storage;

public class StorageException extends Exception {
  /**
   * Fixed serialization id for this Serializable exception.
   */
  private static final long serialVersionUID = 1L;

  public StorageException() {
    super();
  }

  public StorageException(String message) {
    super(message);
  }

  public StorageException(String message, Throwable cause) {
    super(message, cause);
  }
}
