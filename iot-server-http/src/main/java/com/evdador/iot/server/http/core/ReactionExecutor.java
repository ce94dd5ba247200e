package com.evdador.iot.server.http.core;

import com.evdador.reaction.Reactor;
import com.evdador.reaction.Threadable;

import java.util.concurrent.Executor;

/**
 * The ReactionExecutor class is used to adapt the framework reactor signature
 * to suit the Java SE reference implementation of the HTTP server. As the
 * Reaction service provides its own thread management, very little additional
 * work is required.
 */
final class ReactionExecutor implements Executor {
  
  /* Reference to the embedded reactor instance. */
  private final Reactor reactor;
    
  
  /**
   * The reaction executor constructor simply stores the reference to the
   * reactor instance used to execute the dispatched threaded runnable tasks.
   * @param reactor The reactor instance used to execute the dispatched
   *   threaded runnable tasks.
   */
  ReactionExecutor (Reactor reactor) {
    this.reactor = reactor;
  }
  
  
  /* (non-Javadoc)
   * @see java.util.concurrent.Executor#execute(java.lang.Runnable)
   */
  @Override
  public void execute (Runnable command) {
    // Each command runs on a reactor-managed thread. The returned Deferred is discarded, so
    // execute never waits for the command and its outcome is not observed here.
    reactor.runThread (new RunnableWrapper (), command).discard ();
  }
  
  
  /**
   * The runnable wrapper trivially wraps a runnable object instance to be
   * executed in a threadable context. On completion, the wrapper just returns
   * a null result.
   */
  private class RunnableWrapper implements Threadable<Runnable,Boolean> {

    @Override
    public Boolean run (Runnable runnable) throws Exception {
      // Any exception thrown by the task propagates out of run to the reactor.
      runnable.run ();
      // The Boolean result carries no meaning and is always null.
      return null;
    }
  }
}
