/*
 * Downloads every process of one component in parallel, one file per process. Credentials come
 * from five arguments or from the stored configuration with two. The component's export is then
 * fetched from the server and the process names are pulled out of it. Each name becomes a
 * DownloadProcessCommand on a fixed thread pool, using getComponentProcess as the lookup. main
 * waits a bounded time for the pool to finish.
 */
package ucd.pacc.main;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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

public class DownloadComponentProcessAllMain {

    public static void main(String[] args) {
        // Each of these is set once on every continuing path, which keeps them effectively final
        // for capture by the task lambda.
        String username;
        String password;
        String url;
        String componentName;
        String outputFileFormat;

        if (args.length == 5) {
            CacConfig config = ConfigHelper.resolveStandardCredentials(args);
            username = config.getUsername();
            password = config.getPassword();
            url = config.getServerUrl();
            componentName = args[3];
            outputFileFormat = args[4];

        } else if (args.length == 2) {
            try {
              CacConfig config = ConfigHelper.getCacConfig();
              username = config.getUsername();
              password = config.getPassword();
              url = config.getServerUrl();
            }catch (BadArgumentException e){
              ErrorHandler.printErrorAndExit(e.getMessage());
              // Needed because the compiler cannot see that printErrorAndExit ends the run;
              // without it the credentials would count as unassigned below.
              return;
            }
            componentName = args[0];
            outputFileFormat = args[1];
        } else {
            ErrorHandler.printErrorAndExit("some arguments may be missing or not required. Usage: download-component-process-all <component-name> output-file-type(json/yml) OR download-component-process-all <user-name> <password> <server-url> <component-name> output-file-type(json/yml)");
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
            // URLEncoder uses form encoding, where a space becomes "+", so replacing "+"
            // afterwards gives "%20". Example: "My Comp" becomes "My+Comp", then "My%20Comp". A
            // literal "+" in the name was already encoded as "%2B", so the replace leaves it
            // alone.
            String encodedComponentName = URLEncoder.encode(componentName, StandardCharsets.UTF_8.name())
                    .replace("+","%20");


            response = dataGetter.getDataFromServer("/cli/component/export?component=" + encodedComponentName);

        } catch (ServerDataGetter.MissingDataException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        // The process names come from the export response, not from a separate process-list query.
        ArrayList<String>processList = new ProcessListFinder().getAllComponentProcess(response);

        if(processList.isEmpty()){
            ErrorHandler.printErrorAndExit("No Process Found in the given Scope");
        }

        // Twice the processor count, for example eight workers on four processors; extra processes
        // wait in the queue.
        ExecutorService executorService = Executors.newFixedThreadPool(
                Runtime.getRuntime().availableProcessors() * 2
        );

        processList.forEach((process) -> {
            executorService.submit(
                () -> {
                    try {
                        // Example: component Web, process install and format json give
                        // Web-install.json.
                        String outputFile = componentName + "-" + process + "." + outputFileFormat ;

                        // Argument order is user, password, URL, process, component, output file.
                        String[]commandArgs =new String[] {
                                username,
                                password,
                                url,
                                process,
                                componentName,
                                outputFile
                        };
                        new ucd.pacc.main.DownloadProcessCommand(new GlobalProcessState(commandArgs), new IOFactory(),
                            new HttpClientFactory(), new DeployServerApiFactory(),
                            JsonProvider.provider(), new DownloaderFactory(),
                                DeployServerApi::getComponentProcess).execute();
                    }catch(Exception e){
                        // Catching here keeps one failed process from vanishing into its unread
                        // Future and names the process in the report.
                        ErrorHandler.printErrorAndExit("Some issue with downloading the process "+ process + ": " + e);
                    }
                }
            );
        });

        // Stops new submissions while letting queued tasks run, so awaitTermination can observe
        // the pool finishing.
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
