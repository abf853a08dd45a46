package ucd.pacc.main;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Functional interface for writing configuration objects to a file
 */
public interface ConfigWriter<T> {
    /**
     * fileType is "yml" or "json" as chosen by processDownload. The caller owns fileWriter and
     * closes it.
     */
    void writeToFile(T config, String fileType, BufferedWriter fileWriter) throws IOException;
}
