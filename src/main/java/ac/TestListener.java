package ac;

import ac.analysis.Violation;
import ac.analysis.ViolationListener;

import cn.Log;

import java.util.ArrayList;

public class TestListener implements ViolationListener {

  private ArrayList<Violation> buffer = new ArrayList<Violation>();

  private Thread runner;
  
  private volatile boolean running = true;
  
  private volatile int index = 0;

  /**
   * Starts the thread that runs run().
   */
  public TestListener() {
    runner = new Thread(this::run);
    runner.start();
  }

  @Override
  public synchronized boolean violationFound(Violation violation) {
    // When the reader has caught up, the buffer is emptied so it does not keep growing.
    if( buffer.size() == index ) {
      buffer.clear();
      index=0;
    }
    buffer.add(violation);
    return true;
  }

  @Override
  public void close() {
    // Blocks until run() has logged every buffered violation, raising the runner's priority while
    // waiting, then stops run() and waits for its thread to end.
    while( buffer.size() > index ) {
      runner.setPriority(Thread.MAX_PRIORITY);
      try {
        Thread.sleep(25);
      }
      catch( InterruptedException e ) {
        Log.log("Trying to close TestListener thread but is crashing while waiting for buffer to empty.");
        Log.log(e.getMessage());
      }
    }
    running = false;
    try {
      runner.join();
    }
    catch( InterruptedException e ) {
      Log.log("Thread join failed in test listener");
    }
    runner = null;
  }

  /**
   * Polls the buffer every 5 ms, logging each new violation once, until close() clears running.
   * It holds the listener's lock except while it waits, so violationFound cannot change the
   * buffer or index under it.
   */
  public synchronized void run(){
    while( running ) {
      if( buffer.size() > index ){
        Violation violation = buffer.get(index);
        Log.log("I got this violation: " + violation.user.username + "  " + violation.ruleId );
        index++;
      }
      else {
        try {
          wait(5);
        }
        catch( InterruptedException e ) {
          Log.log("Thread sleep failed in test listener");
        }
      }
    }
    buffer.clear();
  }
}
