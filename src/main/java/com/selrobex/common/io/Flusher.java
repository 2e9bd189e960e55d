package com.selrobex.common.io;

import java.io.Flushable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flushes one Flushable, either in the calling thread or on an executor. Flush failures are
 * logged, never thrown.
 */
public abstract class Flusher {

  private static final Logger LOGGER = LoggerFactory.getLogger(Flusher.class);
  
	protected final Flushable mFlushable;
	
	private Flusher(Flushable theFlushable) {
		mFlushable = theFlushable;
	}
	
	/**
	 * Catches every Exception, so a failed flush neither reaches the caller nor ends the executor
	 * task with an error.
	 */
	protected void doFlush() {
		try {
			mFlushable.flush();
		}
		catch (Exception e) {
			LOGGER.warn("Error while flushing contents of " + mFlushable, e);
		}
	}
	
	public abstract void run();
	
	public static Flusher sync(Flushable theFlushable) {
		return new SynchronousFlusher(theFlushable);
	}
	
	public static Flusher async(Flushable theFlushable, ExecutorService theExecutorService) {
		return new AsynchronousFlusher(theFlushable, theExecutorService);
	}
	
	private static class SynchronousFlusher extends Flusher {
		
		public SynchronousFlusher(Flushable theFlushable) {
			super(theFlushable);
		}
		
		public void run() {
			doFlush();
		}
	}
		
	private static class AsynchronousFlusher extends Flusher {
	
		protected final Callable<Void> mFlushTask;
		protected final ExecutorService mExecutorService;
		protected Future<Void> mFuture;
		protected AtomicBoolean mContinueFlush = new AtomicBoolean(false);
		
		private AsynchronousFlusher(Flushable theFlushable, ExecutorService theService) {	 
			super(theFlushable);
			
			mExecutorService = theService;
			
	    mFlushTask = new Callable<Void>() {
	      
	      @Override
	      public Void call() {
	        
	        // The flag is cleared before flushing, so a request arriving during this flush causes
	        // one more pass. Many requests during one flush collapse into that single pass.
	        do {
	          mContinueFlush.set(false);
	          doFlush();
	        } while(continueFlush());
	        
	        return null;
	      }
	    };
	  }
	
	  /**
	   * Runs under the lock run() takes, so a request either sets the flag before this check or
	   * finds no task running and submits a new one.
	   */
	  private synchronized boolean continueFlush() {
	    if (mContinueFlush.get()) {
	      return true;
	    }
	    mFuture = null;
	    return false;
	  }
		
		@Override
		public synchronized void run() {
		  // At most one task is submitted at a time. A request while one is running only sets the
		  // flag for that task to pick up; a task clears mFuture when it takes no more requests.
		  try {
		    // If an old task is currently running
		    if (mFuture != null && !mFuture.isDone()) {
		      mContinueFlush.set(true);
		    }
		    else {
		      mFuture = mExecutorService.submit(mFlushTask);
		    }
		  } 
		  catch (RejectedExecutionException e) {
		    // a rejected flush task is ignored
		  }
		}
	}
}
