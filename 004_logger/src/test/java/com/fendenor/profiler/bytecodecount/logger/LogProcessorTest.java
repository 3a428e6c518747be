/*
 * Queues lines through tafjWriteLine and writeEntry and polls target/test-logs until a consumer
 * thread has written each one. Each line is prefixed with the calling thread's name.
 */
package com.fendenor.profiler.bytecodecount.logger;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class LogProcessorTest {

    private static final Path LOGS = Path.of("target/test-logs");

    /** Waits for the consumer to write the line into one of its files, and returns that file. */
    static Path waitForLine(String line) throws Exception {
        // Up to 100 tries, 100 ms apart (about ten seconds), before the test fails.
        for (int i = 0; i < 100; i++) {
            try (Stream<Path> files = Files.list(LOGS)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    if (Files.readAllLines(file).contains(line)) {
                        return file;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not logged: " + line);
    }

    @Test
    void queuedLinesAreWrittenToAConsumerFileUnderTheThreadName() throws Exception {
        Files.createDirectories(LOGS);
        // nanoTime makes the line unique, so files left in the log folder by earlier runs cannot
        // satisfy the wait.
        String value = "com/acme/Foo,bar,LINE_NO " + System.nanoTime();
        LogProcessor.tafjWriteLine(value);
        Path file = waitForLine(Thread.currentThread().getName() + "," + value);
        // Consumer files are named as 1, an underscore, digits and .txt.
        assertTrue(file.getFileName().toString().matches("1_\\d+\\.txt"), file.toString());
        LogProcessor.writeEntry(value);
        // writeEntry puts FUNC_NAME between the thread name and the value.
        waitForLine(Thread.currentThread().getName() + ",FUNC_NAME," + value);
    }
}
