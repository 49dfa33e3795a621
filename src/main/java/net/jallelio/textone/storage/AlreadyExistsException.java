/*
 * Storage error raised when an item already exists; the constructors that take a cause copy only
 * the cause's message into this exception's text.
 */
package net.jallelio.textone.storage;

public class AlreadyExistsException extends StorageException {
  private static final long serialVersionUID = -7960254697712651735L;

  public AlreadyExistsException() {
    super();
  }

  public AlreadyExistsException(String message, Throwable cause) {
    super(message + ": " + cause.getMessage());
  }

  public AlreadyExistsException(String message) {
    super(message);
  }

  public AlreadyExistsException(Throwable throwable) {
    super(throwable.getMessage());
  }
}
