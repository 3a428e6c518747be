/*
 * Appends a string to a file, creating the file if it is absent, and rethrows any I/O failure as
 * an unchecked exception.
 */
package com.fendenor.profiler.bytecodecount.logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class FileWriter {

    private static OpenOption [] fileOptions = new OpenOption[] {StandardOpenOption.CREATE,StandardOpenOption.APPEND};

    public static void write(Path path, String payload) {
        try{
            // The string is encoded with the platform default charset, and each call opens, writes
            // and closes the file.
            Files.write(path,payload.getBytes(),fileOptions);
        }catch(IOException exp){
            throw new RuntimeException(exp);
        }
    }
}
