/*
 * Downloads every generic process the server lists into the working directory, one file per
 * process. Credentials come from four arguments, or from the stored configuration when one
 * argument is given. The process list is fetched once, and each name then goes to a thread pool
 * task that runs the shared process download command with explicit credentials. The main thread
 * waits up to 300 seconds for the pool.
 */
package ucd.pacc.main;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.json.spi.JsonProvider;

import ucd.pacc.config.CacConfig;
import ucd.pacc.config.ConfigHelper;
import ucd.pacc.download.DownloaderFactory;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.IOFactory;

public class DownloadGenericProcessAllMain {

  /**
   * Downloads all generic processes from the server.
   * To use it -> download-generic-process-all output-file-type(json/yml)
   * OR -> download-generic-process-all <user-name> <password> <server-url> output-file-type(json/yml)
   */
  public static void main(final String[] args) {
    final String username;
    final String password;
    final String url;
    final String outputFileFormat;

    // With four arguments, the credentials come first and the output format sits at index 3. With
    // one argument, the credentials come from the stored configuration and the only argument is
    // the format.
    if (args.length == 4) {
      final CacConfig config = ConfigHelper.resolveStandardCredentials(args);
      username = config.getUsername();
      password = config.getPassword();
      url = config.getServerUrl();
      outputFileFormat = args[3];
    } else if (args.length == 1) {
      try {
        final CacConfig config = ConfigHelper.getCacConfig();
        username = config.getUsername();
        password = config.getPassword();
        url = config.getServerUrl();
      } catch (final BadArgumentException e) {
        // A failure to read the stored configuration is reported and main returns. The return also
        // lets the final fields count as definitely assigned.
        ErrorHandler.printErrorAndExit(e.getMessage());
        return;
      }
      outputFileFormat = args[0];
    } else {
      ErrorHandler.printErrorAndExit("some arguments may be missing or not required. Usage: download-generic-process-all output-file-type(json/yml) OR download-generic-process-all <user-name> <password> <server-url> output-file-type(json/yml)");
      return;
    }

    final ServerDataGetter dataGetter = ServerDataGetter.getServerDataGetter(username,
                                                                             password,
                                                                             url);

    final String response;
    try {
      // One request fetches the list. A MissingDataException is rethrown unchecked, which ends
      // main before any download starts.
      response = dataGetter.getDataFromServer("/cli/process");
    } catch (final ServerDataGetter.MissingDataException e) {
      throw new RuntimeException(e);
    }

    final ArrayList<String> processList = new ProcessListFinder().getAllProcess(response);

    if (processList.isEmpty()) {
      ErrorHandler.printErrorAndExit("No Process Found in the given Scope");
    }

    // The pool size is twice the processor count, so 8 processors give 16 concurrent downloads.
    final ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime()
                                                                            .availableProcessors() * 2);

    processList.forEach(process -> {
      executorService.submit(() -> {
        try {
          // The output name is the process name plus the format, so "Deploy" with "yml" gives
          // "Deploy.yml". The format itself is not checked here.
          final String outputFileName = process + "." + outputFileFormat;
          // A name such as "../x" would resolve outside the working directory, so it is skipped
          // with a message instead of being written.
          if (!isInsideWorkingDirectory(outputFileName)) {
            System.err.println("Skipping process with an invalid output file name: " + process);
            return;
          }
          // Credentials are passed explicitly in every task's arguments, followed by the process
          // name and output file.
          final String[] commandArgs = {username, password, url, process, outputFileName};
          new DownloadProcessCommand(new GlobalProcessState(commandArgs), new IOFactory(), new HttpClientFactory(),
                                     new DeployServerApiFactory(), JsonProvider.provider(), new DownloaderFactory(),
                                     DeployServerApi::getGenericProcess).execute();
        } catch (final Exception e) {
          // A failure in any task is reported through printErrorAndExit together with that process
          // name.
          ErrorHandler.printErrorAndExit("Some issue with downloading the process " + process + ": " + e);
        }
      });
    });
    // shutdown lets queued tasks finish but accepts no new ones, and awaitTermination then blocks
    // the main thread.
    executorService.shutdown();
    try {
      // Waits at most 300 seconds. After that, running downloads are interrupted and the program
      // ends with an error.
      if (!executorService.awaitTermination(300, TimeUnit.SECONDS)) {
        executorService.shutdownNow();
        ErrorHandler.printErrorAndExit("The downloads did not finish within 300 seconds");
      }
    } catch (final InterruptedException e) {
      // On interrupt, running tasks are interrupted and an error is printed.
      executorService.shutdownNow();
      ErrorHandler.printErrorAndExit("Interrupted while waiting for the downloads");
    }

  }

  /**
   * Resolves the name against the absolute, normalized working directory. For example,
   * "a/../b.json" normalizes to base/b.json and passes, while "../b.json" leaves the directory and
   * fails. A name that normalizes to the directory itself also fails.
   */
  private static boolean isInsideWorkingDirectory(final String fileName) {
    final Path base = Paths.get("").toAbsolutePath().normalize();
    final Path target = base.resolve(fileName).normalize();
    return target.startsWith(base) && !target.equals(base);
  }
}
