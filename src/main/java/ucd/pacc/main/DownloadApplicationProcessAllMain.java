/*
 * Downloads every process of one application in parallel, one output file per process. Credentials
 * come either from five arguments or from the stored configuration when there are two. The server
 * is then asked for the application's process list, and each process name is submitted to a fixed
 * thread pool as its own DownloadProcessCommand. Each task builds its own command and factories,
 * so tasks share only the captured strings. main then waits a bounded time for the pool to drain.
 */
package ucd.pacc.main;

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

public class DownloadApplicationProcessAllMain {

    public static void main(String[] args) {
        // Each of these is assigned exactly once on every path that continues, which keeps it
        // effectively final so the task lambda below may capture it.
        String username;
        String password;
        String url;
        String applicationName;
        String outputFileFormat;
        if (args.length == 5) {
            CacConfig config = ConfigHelper.resolveStandardCredentials(args);
            username = config.getUsername();
            password = config.getPassword();
            url = config.getServerUrl();
            applicationName = args[3];
            outputFileFormat = args[4]; //OUTPUT TYPE
        } else if (args.length == 2) {
          try {
            CacConfig config = ConfigHelper.getCacConfig();
            username = config.getUsername();
            password = config.getPassword();
            url = config.getServerUrl();
          }catch (BadArgumentException e){
            ErrorHandler.printErrorAndExit(e.getMessage());
            // The compiler treats printErrorAndExit as a call that may return, so without this
            // return the credentials would not be definitely assigned below.
            return;
          }
          applicationName = args[0];
          outputFileFormat = args[1];

        } else {
            ErrorHandler.printErrorAndExit("some arguments may be missing or not required. Usage: download-application-process-all <application-name> output-file-type(json/yml) OR download-application-process-all <user-name> <password> <server-url> <application-name> output-file-type(json/yml)");
            return;
        }


        //get all process lists and iterate for each process
        ServerDataGetter dataGetter = ServerDataGetter.getServerDataGetter(
                username,
                password,
                url
        );

        String response;

        try {
            // Each whitespace character in the name becomes %20, so "My Shop" queries
            // application=My%20Shop.
            response = dataGetter.getDataFromServer("/cli/applicationProcess?application=" + applicationName.replaceAll("\\s", "%20"));
        } catch (ServerDataGetter.MissingDataException e) {
            // A missing-data failure is rethrown unchecked and leaves main, before any thread pool
            // is created.
            throw new RuntimeException(e);
        }


        ArrayList<String>processList = new ProcessListFinder().getAllProcess(response);

        if(processList.isEmpty()){
            ErrorHandler.printErrorAndExit("No Process Found in the given Scope");
        }

        // The pool size is twice the processor count, so four processors give eight workers;
        // further processes wait in the queue.
        ExecutorService executorService = Executors.newFixedThreadPool(
                Runtime.getRuntime().availableProcessors() * 2
        );

        processList.forEach((process) -> {
            executorService.submit(
                () -> {
                    try {
                        // Example: application Shop, process deploy and format yml give
                        // Shop-deploy.yml.
                        String outputFile = applicationName + "-"+ process + "." + outputFileFormat ;

                        // Six values in the order user, password, URL, process name, application
                        // name, output file, handed to DownloadProcessCommand through
                        // GlobalProcessState.
                        String[]commandArgs =new String[] {
                                username,
                                password,
                                url,
                                process,
                                applicationName,
                                outputFile
                        };
                        new ucd.pacc.main.DownloadProcessCommand(new GlobalProcessState(commandArgs), new IOFactory(),
                            new HttpClientFactory(), new DeployServerApiFactory(),
                            JsonProvider.provider(), new DownloaderFactory(),
                                DeployServerApi::getApplicationProcess).execute();
                    }catch(Exception e){
                        // Any exception in one process is caught inside its own task and reported
                        // with that process name; uncaught, it would only be held in the Future
                        // that submit returns, which is never read.
                        ErrorHandler.printErrorAndExit("Some issue with downloading the process "+ process + ": " + e);
                    }
                }
            );
        });

        // shutdown stops new submissions but lets queued tasks finish, which awaitTermination
        // below needs in order to return true.
        executorService.shutdown();

        try {
            // Waits at most 300 seconds for all downloads. On timeout or interrupt, running tasks
            // are asked to stop and the program ends with an error.
            boolean terminated = executorService.awaitTermination(300, TimeUnit.SECONDS);
            if (!terminated) {
                executorService.shutdownNow();
                ErrorHandler.printErrorAndExit("The downloads did not finish within 300 seconds");
            }
         }catch (InterruptedException e){
            executorService.shutdownNow();
            ErrorHandler.printErrorAndExit("Interrupted while waiting for the downloads");

        }



    }
}
