/*
 * Entry point that builds the process state from the arguments plus IO and uploader factories,
 * then runs a TranslatorCommand.
 */
package ucd.pacc.main;

import ucd.pacc.upload.UploaderFactory;
import ucd.pacc.util.IOFactory;

public class PacCMain {

  public static void main(String[] args) {
    final GlobalProcessState globalState = new GlobalProcessState(args);
    final IOFactory ioFactory = new IOFactory();
    final UploaderFactory uploaderFactory = new UploaderFactory();
    new TranslatorCommand(globalState, ioFactory, uploaderFactory).execute();
  }
}
