/*
 * Passes a rebind outcome between threads. failed or succeeded stores the result under the lock
 * and wakes the waiters, and joinOnResult blocks until then, returning the exception or null on
 * success.
 */
package org.jivesoftware.smack;

public class RebindCallBack
{
  private XMPPException failure;
  private Object lock = new Object();

  private volatile boolean hasResult = false;

  public void failed(XMPPException e)
  {
    synchronized (this.lock) {
      this.hasResult = true;
      this.failure = e;
      this.lock.notifyAll();
    }
  }

  public void succeeded() {
    synchronized (this.lock) {
      this.hasResult = true;
      this.failure = null;
      this.lock.notifyAll();
    }
  }

  public XMPPException joinOnResult() throws InterruptedException {
    synchronized (this.lock) {
      while (!this.hasResult) {
        // The 30-second timeout only makes the loop re-check the flag, so the call keeps waiting
        // until a result is set.
        this.lock.wait(30000L);
      }

      return this.failure;
    }
  }
}
