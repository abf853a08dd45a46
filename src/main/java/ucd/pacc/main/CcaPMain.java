/*
 * Entry point that builds a TranslatorCommand from the raw arguments, a new IOFactory and
 * DownloaderFactory, and runs it.
 */
package ucd.pacc.main;

import ucd.pacc.download.DownloaderFactory;
import ucd.pacc.util.IOFactory;

public class CcaPMain {
    
    public static void main(String[] args) {
        
        new TranslatorCommand(
            new GlobalProcessState(args),
            new IOFactory(),
            new DownloaderFactory())
        
        .execute();
    }
}
