/*
 * Runs as one consumer thread. It repeatedly takes all queued records, up to one million at a
 * time, and appends them as lines to its own log file. A running record count starts a new file,
 * named with the consumer number and the current milliseconds, once it passes one million.
 */
package com.fendenor.profiler.bytecodecount.logger;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 *Consumes the records from blocking queue and writes it in a transaction log file
 * Limitation: The number of records is limited to 1Million records, Later it will create new log file
 */
public class MetricsConsumer implements Runnable {

    private BlockingQueue<String> queue;

    private String logDirectory;

    private Path logFilePath;

    private Integer consumerId;

    /**
     * Counts records written since the current file was opened; it is incremented before the file
     * check.
     */
    private int recordCount = 0;

    public MetricsConsumer(BlockingQueue<String> queue,String logDirectory,int consumerId){
        this.queue = queue;
        this.logDirectory = logDirectory;
        this.consumerId = consumerId;
    }

    @Override
    public void run() {
        while (true) {
            List<String> partialList = new ArrayList<String>();
            // drainTo returns at once with whatever is queued, possibly nothing, so the size check
            // skips empty batches.
            queue.drainTo(partialList,1000000);
            if(partialList.size() > 0){
                process(partialList);
            }
        }
    }

    private void process(List<String> partialList) {
        StringBuilder payload = new StringBuilder();
        for(String record : partialList){
            payload.append(record).append("\n");
            ++recordCount;
        }
        writeToLog(payload.toString());
    }

    private void writeToLog(String payload) {
        if(logFilePath == null){
            logFilePath = Paths.get(logDirectory + File.separator +
                    consumerId + "_" + System.currentTimeMillis() + ".txt");
        }else if(recordCount > 1000000){
            recordCount = 0;
            logFilePath = Paths.get(logDirectory + File.separator +
                    consumerId + "_" + System.currentTimeMillis() + ".txt");
        }
        FileWriter.write(logFilePath,payload);
    }
}
