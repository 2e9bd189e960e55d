package com.selrobex.common.rdf.rio;

import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.ReportIntervalCounter;
import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.openrdf.ContextAwareStatement;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.model.Values;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.helpers.RDFHandlerBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Parses triples from multiple {@link RDFStream}s in parallel and passes them on to {@link RDFStatementHandler}s.
 */
public final class RDFStreamProcessor {
    /**
     * The logger for this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RDFStreamProcessor.class);
    /**
     * The factory for the handlers which consume the parsed statements.
     */
    private RDFStatementHandler.Factory  mHandler;
    /**
     * The files to load.
     */
    private List<RDFStream> mStreams;
    /**
     * The number of parsers to use.
     */
    private int mParserCount = 3;
    /**
     * The number of consumers to use.
     */
    private int mConsumerCount = 1;
    /**
     * A stream to output the progress monitor to; by default it is not used.
     */
    private OutputStream mProgressOut;

    /**
     * Returns a new instance which will process the given streams
     * @param theStream the stream to parse into triples
     * @return a new instance
     */
    public static RDFStreamProcessor forStream(final RDFStream theStream) {
        return forStreams(theStream);
    }

    /**
     * Returns a new instance which will process the given streams
     * @param theStreams the streams that will be processed
     * @return a new instance
     */
    public static RDFStreamProcessor forStreams(final RDFStream... theStreams) {
        return forStreams(Arrays.asList(theStreams));
    }

    /**
     * Returns a new instance which will process the given streams
     * @param theStreams the streams that will be processed
     * @return a new instance
     */
    public static RDFStreamProcessor forStreams(final List<RDFStream> theStreams) {
        return new RDFStreamProcessor(theStreams);
    }

    /**
     * Creates a new instance
     * @param theStreams
     */
    private RDFStreamProcessor(final List<RDFStream> theStreams) {
        mStreams = theStreams;
    }

    /**
     * Sets the {@link RDFStatementHandler.Factory} to process during processing.
     * @param theHandler the handler to process with
     * @return this instance
     */
    public RDFStreamProcessor handler(final RDFStatementHandler.Factory theHandler) {
        mHandler = theHandler;

        return this;
    }

    /**
     * Sets the number of parsers to use; when using a function that blocks, increasing the number of parsers can
     * result in faster processing but this does result in increased memory.
     * @param theCount the number of parsers to use
     * @return this instance
     */
    public RDFStreamProcessor parserCount(int theCount) {
        mParserCount = theCount;

        return this;
    }

    /**
     * Sets the number of handlers to use; with a more expensive {@link RDFStatementHandler}, increasing the number of
     * handlers will result in faster processing but increases the memory used.
     * @param theCount the number of handlers to use.
     * @return this instance
     */
    public RDFStreamProcessor handlerCount(int theCount) {
        mConsumerCount = theCount;

        return this;
    }

    /**
     * Sets a stream to write out the progress monitor logs to during execution.
     * @param theStream the stream where the logs will be generated; usually this is {@link System#out}
     * @return this instance
     */
    public RDFStreamProcessor monitorOutput(OutputStream theStream) {
        mProgressOut = theStream;

        return this;
    }

    /**
     * Processes all streams in parallel, blocking until they are done.
     * @throws RDFParseException if there was an issue parsing the data
     * @throws IOException if there was an issue reading the data
     */
    public void process() throws RDFParseException, IOException {
        // Only one stored exception is reported, and ConcurrentHashMap gives no iteration order,
        // so with several failed streams which one is thrown is not defined.
        Map<RDFStream, Throwable> aExceptions = processSilently();

        if (!aExceptions.isEmpty()) {
            Throwable e = aExceptions.values().iterator().next();

            // Producers wrap interruptions and manager errors in RDFHandlerException, so the cause
            // is unwrapped to report the real IOException or RDFParseException.
            if (e instanceof RDFHandlerException && e.getCause() != null) {
                e = e.getCause();
            }

            Throwables.propagateIfInstanceOf(e, IOException.class);
            Throwables.propagateIfInstanceOf(e, RDFParseException.class);

            throw new RDFParseException(e);
        }
    }

    /**
     * Processes all streams in parallel, blocking until they are done.  Any errors are collected and returned
     * @return any exceptions that were thrown during processing keyed by the stream that failed
     */
    public Map<RDFStream, Throwable> processSilently() {
        return new ConcurrentLoadManagerImpl(this).run();
    }

    /**
     * Returns a {@link StatementIteration} for this stream.  Note that {@link #handler(RDFStatementHandler.Factory)}
     * and {@link #handlerCount(int)} are ignored.
     *
     * @return a new statement iterator
     */
    public StatementIteration<Throwable> iteration() {
        // Clearing these on this instance makes the manager start no consumer threads and create
        // the namespace latch; the settings are not restored afterwards.
        mHandler = null;
        mConsumerCount = 0;

        return new ConcurrentLoadManagerImpl(this).iteration();
    }

    /** The list that indicates shutdown */
    private static final StatementList FINAL_LIST = new StatementList(0);

    /**
     * Utility class for managing the parallel loading process.
     */
    private static class ConcurrentLoadManagerImpl implements ConcurrentLoadManager {

        /** The maximum capacity of the queue of work */
        private static final int MAX_QUEUE_CAPACITY = 16;
        /**
         * The handler for consuming parsed triples.
         */
        private final RDFStatementHandler.Factory mFactory;
        /**
         * The handler for namespaces; the first consumer's handler or the iteration.
         */
        private RDFStatementHandler mNamespaceHandler;
        /**
         * The queue of streams that are still to be parsed.
         */
        private final BlockingQueue<RDFStream> mStreams;
        /**
         * The parser threads being used.
         */
        private final Thread[] mProducers;
        /**
         * The consumer theads being used.
         */
        private final Thread[] mConsumers;
        /**
         * The queue of parsed lists to be consumed.
         */
        private final BlockingQueue<StatementList> mWorkQueue = new ArrayBlockingQueue<StatementList>(MAX_QUEUE_CAPACITY);
        /**
         * The queue of statement lists that have been consumed (so we don't have to allocate as many during parsing)
         */
        private final BlockingQueue<StatementList> mIdleQueue;
        /**
         * Tracks any errors that occurred on a per file basis.
         */
        private final ConcurrentMap<RDFStream, Throwable> mExceptions = new ConcurrentHashMap<RDFStream, Throwable>();
        /**
         * The running parsers.
         */
        private final AtomicInteger mProducersRunning = new AtomicInteger(0);
        /**
         * The countdown latch until all of the namespaces have been read.
         */
        private final CountDownLatch mNamespaceLatch;
        /**
         * The progress monitor tracking the total progress.
         */
        private final ProgressMonitor mMonitor;

        /**
         * The interval counter for reporting progress
         */
        private final ReportIntervalCounter mReportInterval = new ReportIntervalCounter(1000000);

        /**
         * Creates a new instance
         * @param theOptions the options used to configure this process
         */
        private ConcurrentLoadManagerImpl(final RDFStreamProcessor theOptions) {
            List<RDFStream> aInputs = theOptions.mStreams;
            mFactory = theOptions.mHandler;

            // Capacity equals the number of inputs, so an empty stream list makes this constructor
            // throw IllegalArgumentException.
            mStreams = new ArrayBlockingQueue<RDFStream>(aInputs.size(), false, aInputs);
            // Each producer parses whole streams, so threads beyond the stream count would sit
            // idle; 3 parsers over 2 streams start 2 threads.
            mProducers = new Thread[Math.min(theOptions.mParserCount, aInputs.size())];
            mConsumers = new Thread[theOptions.mConsumerCount];
            // Sized for every list that can exist at once: a full work queue, one per producer and
            // one per consumer, e.g. 16 + 2 + 1 = 19.
            mIdleQueue = new ArrayBlockingQueue<StatementList>(MAX_QUEUE_CAPACITY + mProducers.length + mConsumers.length);
            // The latch exists only in iteration mode, where there is no handler factory; it opens
            // when the first list is queued, so namespaces declared before the first statements
            // are visible by then.
            mNamespaceLatch = mFactory != null ? null : new CountDownLatch(1);

            long aTotalBytes = 0;

            for (RDFStream aStream : aInputs) {
                aTotalBytes += aStream.length();
            }

            mMonitor = theOptions.mProgressOut == null ? ProgressMonitor.silent() : ProgressMonitor.builder("Parsing triples")
                                                       .maxProgress(aTotalBytes)
                                                       .output(theOptions.mProgressOut)
                                                       .reportIntervalPercent(aTotalBytes > 1024 * 1024 * 16 ? 1 : 10)
                                                       .messageFormat(new Supplier<String>() {
                private final String mFormat = " (%s triples - %1.1fK triples/sec)";
                public String get() {
                    long aTripleCount = mReportInterval.getCount();

                    long aTime = mReportInterval.getElapsedTime();

                    // Guards against division by zero before any time has elapsed.
                    float aSpeed = aTime == 0 ? 0 : (float) aTripleCount / aTime;

                    return "#n: #p% complete in #t" + String.format(mFormat, Numbers.readable(aTripleCount), aSpeed);
                }
            })
                                                       .build();
        }

        /**
         * Blocks until a statement list is available for Consumers
         * @return a statement list to be processed
         * @throws InterruptedException if the poll operation was interrupted in some manner
         */
        public StatementList takeList() throws InterruptedException {
            return mWorkQueue.take();
        }

        /**
         * Puts the statement list into the code to be processed by the consumers.
         * @param theList the newly received statements
         * @throws InterruptedException if the put operation was interrupted
         */
        public void putList(StatementList theList) throws InterruptedException {
            assert theList != null;
            assert theList == FINAL_LIST || theList.mSize > 0;

            // FINAL_LIST is not counted as statements; reports are printed from producer threads.
            if (theList != FINAL_LIST && mReportInterval.increment(theList.mSize)) {
                LOGGER.debug(String.format("Queue size: %,d Idle size: %,d (P: %d C: %d)", mWorkQueue.size(), mIdleQueue.size(), mProducers.length, mConsumers.length));

                mMonitor.print();
            }

            mWorkQueue.put(theList);

            // Counting down an already open latch has no effect, so calling this on every put is
            // harmless.
            if (mNamespaceLatch != null) {
                // a list is put down only when we're done parsing the namespaces
                mNamespaceLatch.countDown();
            }
        }

        public void returnList(StatementList theList) throws InterruptedException {
            mIdleQueue.put(theList);
        }

        public StatementList newList(RDFStream theStream) throws InterruptedException {
            // poll never blocks; when no idle list exists a fresh one is allocated instead.
            StatementList aList = mIdleQueue.poll();

            if (aList == null) {
                aList = new StatementList();
            }

            // Rebinding the stream makes getContext follow the new stream; old statement
            // references stay in the array until overwritten.
            aList.reset(theStream);

            return aList;
        }

        /**
         * Handles a namespace received by a producer.
         * @param prefix the namespace prefix
         * @param uri the namespace value
         */
        @Override
        public void handleNamespace(final String prefix, final String uri) {
            // Called from several producer threads at once, so the handler must accept concurrent
            // calls; it is set before any producer starts.
            mNamespaceHandler.handleNamespace(prefix, uri);
        }

        @Override
        public RDFStream nextStream() {
            return mStreams.poll();
        }

        @Override
        public void setException(RDFStream theStream, Throwable theException) {
            mExceptions.put(theStream, theException);
        }

        private void setException(Throwable theException) {
            // RDFStreams.EMPTY keys errors not tied to one stream; isException treats it as a
            // failure of every stream.
            setException(RDFStreams.EMPTY, theException);
        }

        @Override
        public boolean isException(RDFStream theStream) {
            return mExceptions.containsKey(theStream) || mExceptions.containsKey(RDFStreams.EMPTY);
        }

        @Override
        public Throwable getException(final RDFStream theStream) {
            return mExceptions.get(theStream);
        }

        public void incrementProgress(final long theProgress) {
            // -1 is the marker for the end of processing, not a byte count.
            boolean aFinished = theProgress == -1;

            if (aFinished) {
                mMonitor.stop();
            }
            else {
                mMonitor.increment(theProgress);
            }
        }

        /**
         * Starts the necessary number of producers.
         */
        private void startProducers() {
            for (int i = 0; i < mProducers.length; i++) {
                // Counted before the thread starts so a fast producer finishing early cannot drop
                // the count to zero while others have yet to start and post FINAL_LIST too soon.
                mProducersRunning.incrementAndGet();

                mProducers[i] = new Thread(new ProducerThread(this), "Drasator.Loader.Producer" + i);
                mProducers[i].start();
            }
        }

        /**
         * Starts the consumers.
         */
        private void startConsumers() {
            for (int i = 0; i < mConsumers.length; i++) {
                // Each consumer thread gets its own handler; only the first also receives
                // namespaces.
                RDFStatementHandler aStmtHandler = mFactory.create();

                if (i == 0) {
                    mNamespaceHandler = aStmtHandler;
                }

                mConsumers[i] = new Thread(new Consumer(this, aStmtHandler), "Drasator.Loader.Consumer" + i);
                mConsumers[i].start();
            }
        }

        /**
         * Waits for the consumers to finish their work.
         * @throws InterruptedException if the join operation is interrupted.
         */
        private void joinConsumers() throws InterruptedException {
            // wait for the handlers to finish
            for (int i = 0; i < mConsumers.length; i++) {
                mConsumers[i].join();
            }
        }

        @Override
        public void producerFinished() {
            int aProducersRunning = mProducersRunning.decrementAndGet();

            assert aProducersRunning >= 0;

            // Only the last producer to finish posts the single FINAL_LIST; consumers pass it on
            // to one another. The idle lists are no longer needed and are dropped.
            if (aProducersRunning == 0) {
                // we are done; putList also opens the namespace latch when no list was queued
                try {
                    putList(FINAL_LIST);
                    mIdleQueue.clear();
                }
                catch (InterruptedException e) {
                    setException(e);
                }
            }
        }

        /**
         * Starts all the threads and blocks until processing is finished.
         * @return any exceptions that occured
         */
        public Map<RDFStream, Throwable> run() {
            try {
                // Consumers start first so mNamespaceHandler is set before any producer can report
                // a namespace.
                startConsumers();
                startProducers();
                joinConsumers();

                // Reached only after all consumers have taken FINAL_LIST, i.e. all statements were
                // handled.
                incrementProgress(-1);
            }
            catch (InterruptedException e) {
                setException(e);
            }

            // At most one exception per stream is kept; a later failure on the same stream
            // replaces the earlier one.
            return mExceptions;
        }

        @Override
        public StatementIteration<Throwable> iteration() {
            StmtIter aIter = new StmtIter();

            mNamespaceHandler = aIter;

            startProducers();

            return aIter;
        }

        private class StmtIter extends AbstractIteration<Statement, Throwable> implements StatementIteration<Throwable>, RDFStatementHandler {

            private StatementList mList;

            private Iterator<Statement> mIter = Collections.emptyIterator();

            private final List<Namespace> mNamespaces = Collections.synchronizedList(Lists.<Namespace>newArrayList());

            @Override
            public void close() throws Throwable {
                // Opens the latch so namespaces() callers do not block forever, and records an
                // error that makes producers abort at their next full list.
                mNamespaceLatch.countDown();

                setException(new RuntimeException("Closed iteration"));

                // No stream is started any more, and the lists nobody will read are dropped, so a
                // producer blocked on the full queue, and the last one's FINAL_LIST, get through.
                mStreams.clear();
                mWorkQueue.clear();
            }

            private void checkException() throws Throwable {
                if (!mExceptions.isEmpty()) {
                    // The AssertionError default is only reached if the map became empty after the
                    // check above.
                    throw Iterables.getFirst(mExceptions.values(), new AssertionError());
                }
            }

            @Override
            public Statement computeNext() throws Throwable {
                if (!mIter.hasNext()) {
                    if (mList != null) {
                        // The previous list goes back to the pool before the next take, so its
                        // array must not be read after this point.
                        returnList(mList);
                    }

                    mList = mWorkQueue.take();

                    // Exceptions are checked before ending so a failed parse is raised instead of
                    // looking like a normal end; FINAL_LIST is not re-queued since there is a
                    // single reader.
                    if (mList == FINAL_LIST) {
                        checkException();

                        return endOfData();
                    }

                    // Only the first size() entries are valid; later slots may hold stale
                    // statements.
                    mIter = ArrayUtil.iterator(mList.statements(), 0, mList.size());
                }

                // Checked per statement so an error in any producer stops iteration promptly.
                checkException();

                Statement aNext = mIter.next();

                // Statements from a stream with a context are rewrapped to carry it.
                if (mList.getContext() != null) {
                    aNext = new ContextAwareStatement(aNext.getSubject(), aNext.getPredicate(), aNext.getObject(), mList.getContext());
                }

                return aNext;
            }

            @Override
            public Iterable<Namespace> namespaces() throws Throwable {
                // Waits until the first list is queued, the last producer finishes or close() is
                // called.
                mNamespaceLatch.await();

                return mNamespaces;
            }

            @Override
            public void handleStatements(final RDFStatementList theList) throws IOException {
                // StmtIter is used only as the namespace handler; statements reach it through the
                // work queue.
                throw new UnsupportedOperationException("Only namespaces can be handled");
            }

            @Override
            public void handleNamespace(final String prefix, final String uri) {
                // Producers call this concurrently, hence the synchronized list.
                mNamespaces.add(Values.namespace(prefix, uri));
            }
        }
    }

    /**
     * Utility interface for whatever does the coordination for the actual processing operation.
     */
    private interface ConcurrentLoadManager {
        /**
         * Adds the statements to the queue for consuming.
         * @param theList the newly received statements
         * @throws InterruptedException if the put operation was interrupted
         */
        public void putList(StatementList theList) throws InterruptedException;

        /**
         * Blocks until a statement list is available for Consumers
         * @return a statement list to be processed
         * @throws InterruptedException if the poll operation was interrupted in some manner
         */
        public StatementList takeList() throws InterruptedException;

        public void returnList(final StatementList theList) throws InterruptedException;

        public StatementList newList(RDFStream theStream) throws InterruptedException;

        public RDFStream nextStream();

        /**
         * Sets an exception that occurred and it would seem a bad idea to continue.
         * @param theStream the stream that was being parsed
         * @param theException the exception that was encountered
         */
        public void setException(RDFStream theStream, Throwable theException);

        /**
         * Whether an exception has been set for the specific stream
         * @param theStream the stream to inspect
         * @return {@code true} if some exception has been set for the stream
         */
        public boolean isException(RDFStream theStream);

        /**
         * Retrieves the exception that was set for the specific stream
         * @param theStream the stream
         * @return the exception that was set, or {@code null}
         */
        public Throwable getException(final RDFStream theStream);

        /**
         * Passes a namespace prefix and value on to the namespace handler.
         * @param prefix the namespace prefix
         * @param uri the namespace value
         */
        public void handleNamespace(String prefix, String uri);

        public Map<RDFStream, Throwable> run();

        public StatementIteration<Throwable> iteration();

        public void producerFinished();

        /**
         * Increments the progress interval by the given amount.
         * @param theProgress the progress interval
         */
        public void incrementProgress(long theProgress);
    }

    /**
     * Wrapper around a statement parser that parses all of whatever data is being used.  It's particularly useful for
     * loading a lot of data in parallel.
     */
    private static class ProducerThread implements Runnable {

        private final ConcurrentLoadManager mManager;

        /**
         * Creates a new instance
         * @param theManager the coordinator between the producers and consumers
         */
        private ProducerThread(ConcurrentLoadManager theManager) {
            mManager = theManager;
        }

        @Override
        public void run() {
            try {
                RDFStream aStream;

                do {
                    // Reset so the catch block logs the stream of this pass, not the previous one.
                    aStream = null;

                    try {
                        aStream = mManager.nextStream();

                        if (aStream == null) {
                            break;
                        }

                        LOGGER.debug("Start parsing {}", aStream.getName());

                        Producer aProducer = new Producer(mManager, aStream);

                        // A failed stream is recorded and the thread moves on to the next stream.
                        aStream.parse(aProducer);
                    } catch (Throwable e) {
                        String aMsg = e.getMessage();

                        aMsg = aMsg != null ? aMsg : e.toString();

                        LOGGER.warn("Error parsing {}: {}", aStream, aMsg);

                        mManager.setException(aStream, e);
                    }
                } while (true);
            } finally {
                // Runs even if the loop exits on an Error, so the running count always reaches
                // zero and FINAL_LIST is posted.
                mManager.producerFinished();
            }
        }
    }

    /**
     * A RDFStatementHandler which sends statements to the manager for handling.
     */
    private static class Producer extends RDFHandlerBase {
        private final ConcurrentLoadManager mManager;
        private final RDFStream mStream;
        private StatementList mCurrentList;

        private long mBytesRead = 0;

        public Producer(ConcurrentLoadManager theManager, final RDFStream theStream) {
            mManager = theManager;
            mStream = theStream;
        }

        /**
         * Used by the Producer to initialize the n-th Producer's {@link com.selrobex.common.rdf.rio.RDFStatementList}
         *
         * @throws org.openrdf.rio.RDFHandlerException
         *
         */
        public void startRDF() throws RDFHandlerException {
            try {
                // The list is taken at startRDF, so the parser must call it before any statement.
                mCurrentList = mManager.newList(mStream);
            }
            catch (InterruptedException e) {
                throw new RDFHandlerException(e);
            }
        }

        /**
         * Handles namespaces for the Producer.
         * @param prefix the namespace prefix
         * @param uri the namespace value
         * @throws RDFHandlerException
         */
        public void handleNamespace(String prefix, String uri) throws RDFHandlerException {
            mManager.handleNamespace(prefix, uri);
        }

        public void handleStatement(final Statement theStatement) throws RDFHandlerException {
            try {
                // add returns true only when the list is full; statements are handed over in
                // batches of 8192.
                if (mCurrentList.add(theStatement)) {
                    // Errors, including global ones, are checked only at batch boundaries;
                    // throwing here stops the parser for this stream.
                    if (mManager.isException(mStream)) {
                        Throwable e = mManager.getException(mStream);

                        Throwables.propagateIfInstanceOf(e, RDFHandlerException.class);

                        throw new RDFHandlerException(e);
                    }
                    mManager.putList(mCurrentList);
                    // After putList the list belongs to the consumers, so a fresh one is needed
                    // before the next add.
                    mCurrentList = mManager.newList(mStream);
                    long aBytesRead = mStream.bytesRead();
                    // Progress is the byte delta since the last handoff, e.g. 120000 read after
                    // 50000 adds 70000.
                    mManager.incrementProgress(aBytesRead - mBytesRead);
                    mBytesRead = aBytesRead;
                }
            }
            catch (InterruptedException e) {
                throw new RDFHandlerException(e);
            }
        }

        public void endRDF() throws RDFHandlerException {
            try {
                // A partial list is queued only when non-empty, since putList rejects empty lists.
                if (mCurrentList.mSize > 0) {
                    mManager.putList(mCurrentList);
                }
            }
            catch (InterruptedException e) {
                throw new RDFHandlerException(e);
            }
        }
    }

    /**
     * Represents a consumer of newly parsed statements.
     */
    private static class Consumer implements Runnable {
        private final ConcurrentLoadManager mManager;
        private final RDFStatementHandler mHandler;

        /**
         * Creates a new consumer instance
         */
        public Consumer(ConcurrentLoadManager theManager, final RDFStatementHandler theHandler) {
            mManager = theManager;
            mHandler = theHandler;
        }

        @Override
        public void run() {
            do {
                StatementList aList = null;
                try {
                    aList = mManager.takeList();

                    if (aList == FINAL_LIST) {
                        // mark that others may quit
                        mManager.putList(FINAL_LIST);
                        break;
                    }

                    mHandler.handleStatements(aList);
                    // A list is returned to the pool only after successful handling; on failure it
                    // is dropped and newList allocates another.
                    mManager.returnList(aList);
                }
                catch (InterruptedException e)
                {
                }
                catch (Throwable e) {
                    LOGGER.warn("Error parsing " + aList.mStream, e);
                    // The error is recorded against the list's stream so its producer aborts at
                    // its next full list; this consumer keeps going.
                    mManager.setException(aList.mStream, e);

                    continue;
                }
            } while (true);
        }
    }

    private static class StatementList implements RDFStatementList {
        private static final int LIST_CAPACITY = 8 * 1024;
        private final Statement[] mData;
        private int mSize;
        private RDFStream mStream;

        public StatementList() {
            this(LIST_CAPACITY);
        }

        public StatementList(final int capacity) {
            mData = new Statement[capacity];
            mSize = 0;
        }

        private boolean add(final Statement stmt) {
            // There is no bounds check: callers must hand the list off once add returns true, or
            // the next add overflows the array.
            mData[mSize++] = stmt;

            return mSize == mData.length;
        }

        private void reset(RDFStream theStream) {
            mSize = 0;
            mStream = theStream;
        }

        @Override
        public Resource getContext() {
            return mStream.getContext();
        }

        @Override
        public Statement[] statements() {
            // Returns the backing array itself; only indexes below size() hold current statements.
            return mData;
        }

        @Override
        public int size() {
            return mSize;
        }
    }
}
