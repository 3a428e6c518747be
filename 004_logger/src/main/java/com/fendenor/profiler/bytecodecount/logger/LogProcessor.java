/*
 * Loads settings once, when the class is first used, and starts daemon consumer threads that share
 * one bounded queue. The static methods format each record, prefixed with the thread name, thread
 * id or current transaction id, and put it on that queue for the consumers to write to files. A
 * per-thread map holds the current transaction id. A correlation map passes that id from the
 * thread sending a JMS message to the thread that receives it.
 */
package com.fendenor.profiler.bytecodecount.logger;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LogProcessor {

    private static final LogProcessor logProcessor = new LogProcessor();

    private BlockingQueue<String> queue;

    /**
     * Shared by all threads, so each started transaction gets a distinct number.
     */
    private AtomicInteger transactionId = new AtomicInteger(0);

    /**
     * A thread's id to its current transaction id, e.g. "GET_api_customers_7".
     */
    private Map<Long,String> threadTransactionMap = new ConcurrentHashMap<>();

    /**
     * A JMS correlation ID to the transaction of the request that sent the message.
     */
    private Map<String,String> correlationTransactionMap = new ConcurrentHashMap<>();

    private LogProcessor(){
        // Any failure here is rethrown and so fails class initialization, for example a missing
        // properties resource or a non-numeric size.
        try(InputStream propertiesInputStream =
                    LogProcessor.class.getClassLoader().getResourceAsStream("bytecodecount-logger.properties")){
            Properties properties = new Properties();
            properties.load(propertiesInputStream);

            String logDirectory = properties.getProperty("logDirectory");
            int queueSize = Integer.parseInt(properties.getProperty("initialQueueSize"));
            int queueConsumerNo = Integer.parseInt(properties.getProperty("queueConsumerNo"));

            // The queue capacity comes from initialQueueSize, and producers wait whenever the
            // queue holds that many records.
            queue = new ArrayBlockingQueue<>(queueSize);
            for (int i = 1; i <= queueConsumerNo; i++) {
                // Each consumer gets a number from 1 to queueConsumerNo, which its log file names
                // use.
                MetricsConsumer metricsConsumer = new MetricsConsumer(queue,logDirectory,i);
                Thread consumerThread = new Thread(metricsConsumer);
                // Daemon threads let the JVM exit even though the consumers loop forever.
                consumerThread.setDaemon(true);
                consumerThread.start();
            }
        }catch (Exception exp){
            throw new RuntimeException(exp);
        }

    }

    public static void writeLine(String value){
        addToQueue(Thread.currentThread().getName() + "," + value);
    }

    public static void tafjWriteLine(String value){
        writeLine(value);
    }

    public static void fcmWriteLine(String value){
        writeLine(value);
    }

    /**
     * Outside any transaction the id is "null", which the aggregator skips.
     */
    public static void irisWriteLine(String value){
        // A thread with no map entry yields the text "null" through string concatenation, not an
        // exception.
        addToQueue(logProcessor.threadTransactionMap.get(Thread.currentThread().getId()) + "," + value);
    }

    public static void msWriteLine(String value){
        irisWriteLine(value);
    }

    /**
     * The id is the method and URI with each '/' written '_', then '_' and the next number.
     */
    public static void irisStartTransaction(String uri, String method){
        // A second start on the same thread replaces the earlier id without ending it.
        logProcessor.threadTransactionMap.put(Thread.currentThread().getId(),
                (method + uri).replace('/', '_') + "_" + logProcessor.transactionId.incrementAndGet());
    }

    public static void irisEndTransaction(){
        logProcessor.threadTransactionMap.remove(Thread.currentThread().getId());
    }

    public static void microServicesStartTransaction(String uri, String method){
        irisStartTransaction(uri, method);
    }

    public static void MSTransactionEnd(){
        irisEndTransaction();
    }

    public static void writeIRISJMSCorrelationId(String correlationId){
        String transaction = logProcessor.threadTransactionMap.get(Thread.currentThread().getId());
        // The mapping is stored only when there is a correlation id and the thread is inside a
        // transaction.
        if (correlationId != null && transaction != null) {
            logProcessor.correlationTransactionMap.put(correlationId, transaction);
        }
    }

    /**
     * The message-driven bean's thread joins the transaction that sent the message.
     */
    public static void recordIRISTAFJTransactionStart(String correlationId){
        // ConcurrentHashMap rejects null keys, hence the null check; remove makes each correlation
        // id usable once.
        String transaction = correlationId == null ? null : logProcessor.correlationTransactionMap.remove(correlationId);
        if (transaction == null) {
            // With no matching sender, any id left from earlier work on this thread is cleared, so
            // its records carry "null".
            irisEndTransaction();
        } else {
            logProcessor.threadTransactionMap.put(Thread.currentThread().getId(), transaction);
        }
    }

    public static void recordIRISTAFJTransactionEnd(){
        irisEndTransaction();
    }

    public static void writeEntry(String functionName) {
        addToQueue(Thread.currentThread().getName() + ",FUNC_NAME," + functionName);
    }

    public static void recordTAFJTransactionStart(String correlationId) {
        // Unlike the other writers, this prefixes the numeric thread id rather than the thread
        // name.
        addToQueue(Thread.currentThread().getId() + ",METADATA,TAFJ_MSG_ID," + correlationId);
    }

    public static void startTransaction() {
        addToQueue(Thread.currentThread().getName() + ",START_TRANSACTION," + System.currentTimeMillis());
    }

    public static void addToQueue(String record) {
        try {
            // put blocks while the queue is full, so logging slows callers rather than dropping
            // records; an interrupt is rethrown unchecked.
            logProcessor.queue.put(record);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
