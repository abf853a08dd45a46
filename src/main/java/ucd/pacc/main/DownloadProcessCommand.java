/*
 * Downloads one process from the deploy server and writes it as a JSON or YAML file inside a
 * directory named after the process. parseArguments validates the command line and takes
 * credentials from the arguments or the saved config. From the argument count and the download
 * method it works out process name, parent and type, then resolves the name to a process ID and
 * version, storing the results in the arguments and metaData fields. doProcessCommand reads those
 * fields, fetches the process JSON through the supplied DownloadMethod, falls back to an empty
 * start-to-finish graph when nothing comes back, and runs a translator that writes the file.
 * parseArguments must therefore complete before doProcessCommand.
 */
package ucd.pacc.main;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.CharsetEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.json.JsonObject;
import javax.json.spi.JsonProvider;

import org.apache.http.impl.client.CloseableHttpClient;

import ucd.pacc.config.CacConfig;
import ucd.pacc.config.ConfigHelper;
import ucd.pacc.download.Downloader;
import ucd.pacc.download.DownloaderFactory;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.model.ParseSinkName;
import ucd.pacc.model.ParseSourceName;
import ucd.pacc.model.StepActionFinish;
import ucd.pacc.model.StepGraph;
import ucd.pacc.parser.JsonObjectParseSource;
import ucd.pacc.parser.ParseException;
import ucd.pacc.parser.ParseSink;
import ucd.pacc.parser.analysis.PopulateStepByNameMapProcessor;
import ucd.pacc.upload.GraphJsonBuilder;
import ucd.pacc.upload.Translator;
import ucd.pacc.upload.TranslatorOptions;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.IOFactory;

class DownloadProcessCommand extends AbstractProcessCommand {
    /**
     * Immutable bundle of the resolved command inputs; the constructor throws NullPointerException
     * for a null user, URL, process ID, output file or password, so every instance holds non-null
     * values for those, while processVersion may be the -1 marker meaning latest.
     */
    protected static class Arguments {
        private final String user;
        private final String url;
        private final UUID processId;
        private final int processVersion;
        private final Path outputFile;
        private final String password;

        Arguments(String user, String url, UUID processId, int processVersion, Path outputFile, String password) {
            this.user = user;
            Objects.requireNonNull(user);
            this.url = url;
            Objects.requireNonNull(url);
            this.processId = processId;
            Objects.requireNonNull(processId);
            this.processVersion = processVersion;
            this.outputFile = outputFile;
            Objects.requireNonNull(outputFile);
            this.password = password;
            Objects.requireNonNull(password);
        }

        protected String getUser() {
            return user;
        }

        protected String getUrl() {
            return url;
        }

        protected UUID getProcessId() {
            return processId;
        }

        protected int getProcessVersion() {
            return processVersion;
        }

        protected Path getOutputFile() {
            return outputFile;
        }

        protected String getPassword() {
            return password;
        }
    }

    /**
     * Strategy that fetches a process's root JSON by ID and version; an empty result makes
     * doProcessCommand fall back to an empty process.
     */
    interface DownloadMethod {
        Optional<JsonObject> download(DeployServerApi api, UUID processId, int processVersion)
                throws IOException, ParseException;
    }

    private final DownloadMethod downloadMethod;
    /**
     * Empty until parseArguments succeeds; getArguments().get() in doProcessCommand and
     * createParseSourceName throws NoSuchElementException while it is still empty.
     */
    private Optional<Arguments> arguments;
    /**
     * Shared between the two phases: parseArguments fills name, parent, type and version, and
     * doProcessCommand uses them for the output directory and the translator settings.
     */
    private final ProcessMetaData metaData;

    DownloadProcessCommand(
            GlobalProcessState globalProcessState,
            IOFactory ioUtil,
            HttpClientFactory httpClientFactory,
            DeployServerApiFactory deployServerApiFactory,
            JsonProvider jsonProvider,
            DownloaderFactory downloaderFactory,
            DownloadMethod downloadMethod) {
        super(globalProcessState, ioUtil, httpClientFactory, deployServerApiFactory, jsonProvider, downloaderFactory);
        this.downloadMethod = downloadMethod;
        Objects.requireNonNull(downloadMethod);
        this.arguments = Optional.empty();
        this.metaData = new ProcessMetaData();
    }

    @Override
    protected void parseArguments() throws BadArgumentException {
        String[] args = getGlobalProcessState().getArguments();
        // Validation runs first, so for the method kinds validateArguments restricts, the index
        // lookups below work on one of the accepted argument counts.
        validateArguments(args);

        // Short mode means at most three arguments; traditional mode puts user, password and URL
        // in args[0] to args[2], which shifts every later index by 3.
        boolean isShortMode = isShortMode(args);

        // Get credentials - from config in short mode, or from args/context in
        // traditional mode
        CacConfig cacConfig = isShortMode
                ? ConfigHelper.getCacConfig()
                : ConfigHelper.resolveStandardCredentials(args);

        String user = cacConfig.getUsername();
        String pwd = cacConfig.getPassword();
        String url = cacConfig.getServerUrl();

        Path outputFilePath;
        // The branch is chosen by searching the text of the download method's toString() for
        // marker words; ExternalApproval is tested before Generic, so a text containing both is
        // treated as external approval.
        String downloadMethod = getDownloadMethod().toString();

        // Resolve parameters based on download method and argument count
        if (downloadMethod.contains("ExternalApproval")) {
            // For DownloadExternalApprovalProcess:
            // Provide name: <process-name> <output-file>
            // Traditional: <user> <password> <url> <process-name> <output-file>
            metaData.setProcessName(args[isShortMode ? 0 : 3]);
            // Example: traditional args user pwd url Deploy out.json give process name Deploy from
            // args[3] and output out.json from args[4]; in short mode, Deploy out.json uses
            // args[0] and args[1].
            metaData.setProcessType(ProcessType.EXTERNAL_APPROVAL);
            outputFilePath = Paths.get(args[isShortMode ? 1 : 4]);
        } else if (downloadMethod.contains("Generic")) {
            // For DownloadGenericProcess:
            // Provide name: <process-name> <output-file>
            // Traditional: <user> <password> <url> <process-name> <output-file>
            metaData.setProcessName(args[isShortMode ? 0 : 3]);
            metaData.setProcessType(ProcessType.GENERIC);
            outputFilePath = Paths.get(args[isShortMode ? 1 : 4]);
        } else {
            // For other process types (Component/Application), optionally preceded by
            // <user> <password> <url>:
            // Full context: <output-file>
            // Partial context: <process-name> <output-file>
            // Traditional: <process-name> <parent-name> <output-file>

            boolean isFullContextMode = isFullContextMode(args, downloadMethod);
            // Length 1 or 4 selects full context and 2 or 5 partial context; any other count (3 or
            // 6 after validation) falls through to the traditional branch.
            boolean isPartialContextMode = isParentContextMode(args, downloadMethod);

            if (isFullContextMode) {
                // User provides only output file - resolve both process name and parent from
                // context
                String resolvedProcessName = resolveProcessNameFromContext(cacConfig, downloadMethod);
                // Both lookups throw BadArgumentException when the needed context value is
                // missing, so a full-context run fails before any server call.
                String resolvedParent = resolveParentNameFromContext(cacConfig, downloadMethod);
                metaData.setProcessName(resolvedProcessName);
                metaData.setParentName(resolvedParent);
                // Example: four args user pwd url out.json are not short mode, so the output file
                // is args[3]; the single arg out.json is short mode and uses args[0].
                outputFilePath = Paths.get(args[isShortMode ? 0 : 3]);
            } else if (isPartialContextMode) {
                // User provides process name and output file - resolve parent from context
                metaData.setProcessName(args[isShortMode ? 0 : 3]);
                String resolvedParent = resolveParentNameFromContext(cacConfig, downloadMethod);
                metaData.setParentName(resolvedParent);
                outputFilePath = Paths.get(args[isShortMode ? 1 : 4]);
            } else {
                // Traditional mode - all parameters provided
                metaData.setProcessName(args[isShortMode ? 0 : 3]);
                metaData.setParentName(args[isShortMode ? 1 : 4]);
                // Example: three args Deploy MyApp out.yml are short mode, giving name args[0],
                // parent args[1] and output args[2]; six args shift these to args[3], args[4] and
                // args[5].
                outputFilePath = Paths.get(args[isShortMode ? 2 : 5]);
            }

            // None of these four name fragments contains another, e.g.
            // DownloadApplicationTemplateProcess does not contain DownloadApplicationProcess, so
            // the order of the tests does not change the chosen type.
            if (downloadMethod.contains("DownloadApplicationProcess")) {
                metaData.setProcessType(ProcessType.APPLICATION);
            } else if (downloadMethod.contains("DownloadComponentProcess")) {
                metaData.setProcessType(ProcessType.COMPONENT);
            } else if (downloadMethod.contains("DownloadComponentTemplateProcess")) {
                metaData.setProcessType(ProcessType.COMPONENT_TEMPLATE);
            } else if (downloadMethod.contains("DownloadApplicationTemplateProcess")) {
                metaData.setProcessType(ProcessType.APPLICATION_TEMPLATE);
            }
        }

        // The convertor receives metaData, now holding name, parent and type, together with a
        // server data getter built from the resolved credentials, and supplies the ID and version.
        ServerDataGetter serverDataGetter = ServerDataGetter.getServerDataGetter(user, pwd, url);
        ProcessNameToIdConvertor processNameToIdConvertor = new ProcessNameToIdConvertor(
                metaData,
                serverDataGetter);

        UUID processId = parseProcessId(processNameToIdConvertor.getProcessId());
        // Only generic processes keep the server-reported version; every other type stores -1,
        // which createParseSourceName turns into the latest marker.
        if (metaData.getProcessType() == ProcessType.GENERIC) {
            metaData.setProcessVersion(processNameToIdConvertor.getProcessVersion());
        } else {
            metaData.setProcessVersion(-1);
        }
        // Assigned last, so an exception thrown anywhere above leaves arguments empty.
        arguments = Optional.of(
                new Arguments(user, url, processId, metaData.getProcessVersion(), outputFilePath, pwd));
    }

    /**
     * By Java precedence the test reads (neither DownloadComponent nor DownloadApplication) or
     * All, so it returns false for any method text lacking both markers or containing All.
     */
    private boolean isFullContextMode(String[] args, String downloadMethod) {
        // Only for Component/Application downloads (not ExternalApproval or Generic)
        if (!downloadMethod.contains("DownloadComponent") && !downloadMethod.contains("DownloadApplication")
                || downloadMethod.contains("All")) {
            return false;
        }
        // Full context mode: 1 arg (short) or 4 args (traditional with credentials)
        return args.length == 1 || args.length == 4;
    }

    /**
     * Same method filter as isFullContextMode; the counts 2 and 5 never overlap the full-context
     * counts 1 and 4.
     */
    private boolean isParentContextMode(String[] args, String downloadMethod) {
        // Only for Component/Application downloads (not ExternalApproval or Generic)
        if (!downloadMethod.contains("DownloadComponent") && !downloadMethod.contains("DownloadApplication")
                || downloadMethod.contains("All")) {
            return false;
        }
        // Partial context mode: 2 args (short) or 5 args (traditional with
        // credentials)
        return args.length == 2 || args.length == 5;
    }

    /**
     * Reads the process name from saved context for application or application template downloads
     * and for component or component template downloads, printing the chosen value to standard
     * output; returns null when the method text matches none of those four names.
     */
    private String resolveProcessNameFromContext(CacConfig cacConfig, String downloadMethod)
            throws BadArgumentException {
        String processName = null;

        if (downloadMethod.contains("DownloadApplicationProcess")
                || downloadMethod.contains("DownloadApplicationTemplateProcess")) {
            processName = cacConfig.getAppProcessName();
            // An empty string is treated as missing, the same as null.
            if (processName == null || processName.isEmpty()) {
                throw new BadArgumentException(
                        "application-process-name is required. " +
                                "Provide as argument or set in context using 'cac setup --app-process-name <process-name>'");
            }
            System.out.println("[INFO] Using context values:");
            System.out.println("[INFO]   Application Process Name (from context): " + processName);
        } else if (downloadMethod.contains("DownloadComponentProcess")
                || downloadMethod.contains("DownloadComponentTemplateProcess")) {
            processName = cacConfig.getCompProcessName();
            if (processName == null || processName.isEmpty()) {
                throw new BadArgumentException(
                        "component-process-name is required. " +
                                "Provide as argument or set in context using 'cac setup --comp-process-name <process-name>'");
            }
            System.out.println("[INFO] Using context values:");
            System.out.println("[INFO]   Component Process Name (from context): " + processName);
        }
        return processName;

    }

    /**
     * Same pattern as resolveProcessNameFromContext, but returns the parent application or
     * component name from context.
     */
    private String resolveParentNameFromContext(CacConfig cacConfig, String downloadMethod)
            throws BadArgumentException {
        String parentName = null;

        if (downloadMethod.contains("DownloadApplicationProcess")
                || downloadMethod.contains("DownloadApplicationTemplateProcess")) {
            parentName = cacConfig.getAppProcessApplicationName();
            if (parentName == null || parentName.isEmpty()) {
                throw new BadArgumentException(
                        "application-name is required as parent entity. " +
                                "Provide as argument or set in context using 'cac setup --app-process-application <application>'");
            }
            System.out.println("[INFO] Using context values:");
            System.out.println("[INFO]   Application (from application-process context): " + parentName);
        } else if (downloadMethod.contains("DownloadComponentProcess")
                || downloadMethod.contains("DownloadComponentTemplateProcess")) {
            parentName = cacConfig.getCompProcessComponentName();
            if (parentName == null || parentName.isEmpty()) {
                throw new BadArgumentException(
                        "component-name is required as parent entity. " +
                                "Provide as argument or set in context using 'cac setup --comp-process-component <component>'");
            }
            System.out.println("[INFO] Using context values:");
            System.out.println("[INFO]   Component (from component-process context): " + parentName);
        }
        return parentName;

    }

    /**
     * Checks the argument count for the method kind, then the output file extension, then the
     * server URL, throwing BadArgumentException on the first failure.
     */
    public void validateArguments(String[] args) throws BadArgumentException {
        String downloadMethod = getDownloadMethod().toString();

        // Check argument count for each download type; other download types are not restricted
        boolean validArgCount = true;

        // Methods matching neither condition, such as ones whose text contains All, keep
        // validArgCount true and skip the count check.
        if (downloadMethod.contains("DownloadGenericProcess") || downloadMethod.contains("ExternalApproval")) {
            // Generic and ExternalApproval can have:
            // 2 args: <process-name> <output-file>
            // 5 args: <credentials> <process-name> <output-file>
            validArgCount = (args.length == 5 || args.length == 2);
        } else if ((downloadMethod.contains("DownloadComponent") || downloadMethod.contains("DownloadApplication"))
                && !downloadMethod.contains("All")) {
            // Component/Application can have:
            // 1 arg: <output-file> (full context)
            // 2 args: <process-name> <output-file> (partial context)
            // 3 args: <process-name> <parent-name> <output-file>
            // 4 args: <user> <password> <url> <output-file> (credentials with full
            // context)
            // 5 args: <credentials> <process-name> <output-file> (credentials with partial
            // context)
            // 6 args: <credentials> <process-name> <parent-name> <output-file>
            // (credentials with explicit parent)
            validArgCount = (args.length == 6 || args.length == 3 || args.length == 5 || args.length == 2
                    || args.length == 4 || args.length == 1);
        }

        if (!validArgCount) {
            String usageMessage;
            if (downloadMethod.contains("DownloadGenericProcess") || downloadMethod.contains("ExternalApproval")) {
                usageMessage = String.format(
                        "some arguments may be missing or not required. " +
                                "Usage: %s <process-name> outputfile.json/yml OR " +
                                "%s <user-name> <password> <server-url> <process-name> outputfile.json/yml",
                        getGlobalProcessState().getProgramInfo().getName(),
                        getGlobalProcessState().getProgramInfo().getName());
            } else {
                usageMessage = String.format(
                        "some arguments may be missing or not required. " +
                                "Usage: %s outputfile.json/yml  (uses process name and parent from context)\n" +
                                "   Or: %s <process-name> outputfile.json/yml  (uses parent from context)\n" +
                                "   Or: %s <process-name> <parent-name> outputfile.json/yml\n" +
                                "   Or: %s <user-name> <password> <server-url> <process-name> <parent-name> outputfile.json/yml",
                        getGlobalProcessState().getProgramInfo().getName(),
                        getGlobalProcessState().getProgramInfo().getName(),
                        getGlobalProcessState().getProgramInfo().getName(),
                        getGlobalProcessState().getProgramInfo().getName());
            }
            throw new BadArgumentException(usageMessage);
        }

        // Determine if in short mode for URL extraction
        String serverUrl;
        // In traditional mode the URL is args[2], which exists because every count of three or
        // fewer is short mode.
        boolean isShortMode = isShortMode(args);

        if (isShortMode) {
            // Short mode - get URL from config
            CacConfig cacConfig = ConfigHelper.getCacConfig();
            serverUrl = cacConfig.getServerUrl();
        } else {
            // Traditional mode - get URL from args (3rd argument)
            serverUrl = args[2];
        }

        // output file type check
        String outputFile = args[args.length - 1];
        // The output file is the last argument in every listed layout, e.g. out.yml in user pwd
        // url Deploy out.yml.
        if (!ErrorHandler.isValidOperationFileType(outputFile)) {
            throw new BadArgumentException("Invalid output file type provided, Please provide any of these: json/yaml/yml");
        }

        // Server Url check
        if (!ErrorHandler.isValidUrl(serverUrl)) {
            throw new BadArgumentException("The Server Url provided is invalid. Please verify the URL");
        }
    }

    private boolean isShortMode(String[] args) {
        // Three or fewer arguments means credentials are taken from the saved config
        return args.length <= 3;
    }

    @Override
    protected void doProcessCommand() throws IOException, GeneralSecurityException, ParseException {
        // Both values come from parseArguments; get() fails if it has not run.
        Arguments arguments = getArguments().get();
        String password = arguments.getPassword();

        //creating directory for creating files
        File directory = new File(metaData.getProcessName());
        // The directory is relative to the working directory and named after the process. Example:
        // process Deploy with output /tmp/out.yml writes Deploy/out.yml, since only out.yml of the
        // given path is kept.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // As for the configuration downloads, only the file name of the output path is kept.
        String fileName = new File(directory, getArguments().get().getOutputFile().getFileName().toString()).getPath();

        CharsetEncoder charsetEncoder = getCharset().newEncoder();
        // The nested try blocks close the writer before the client, and both close even if the
        // fetch or the translation throws. The writer is opened after the fetch, so a failed
        // fetch leaves an earlier output file as it was.
        try (CloseableHttpClient httpClient = getHttpClientFactory().create(arguments.getUser(), password)) {
            DeployServerApi deployServerApi = getDeployServerApiFactory().create(httpClient, arguments.getUrl());
            // The version passed here is -1 for every non-generic type, as set in parseArguments.
            Optional<JsonObject> optionalProcessRootActivity = getDownloadMethod().download(deployServerApi,
                    arguments.getProcessId(), arguments.getProcessVersion());
            JsonObject processRootActivity;
            if (optionalProcessRootActivity.isPresent()) {
                processRootActivity = optionalProcessRootActivity.get();
            } else {
                // An empty result still produces an output file, holding a process whose start
                // step leads straight to finish.
                processRootActivity = createEmptyProcessRootActivity();
            }
            try (BufferedWriter bufferedWriter = getIOFactory().fileWriter(Paths.get(fileName), charsetEncoder)) {
                Translator translator = getTranslatorFactory().create(
                        new JsonObjectParseSource(createParseSourceName(), processRootActivity),
                        new ParseSink(createParseSinkName(fileName), bufferedWriter),
                        TranslatorOptions.none());

                // Only a Downloader takes the file type and process details; any other translator
                // works from its source, sink and options alone.
                if (translator instanceof Downloader) {
                    Downloader downloader = (Downloader) translator;
                    // Set file type based on output file extension
                    if (arguments.getOutputFile().toString().endsWith(".yml") ||
                            arguments.getOutputFile().toString().endsWith(".yaml")) {
                        // Both .yml and .yaml select the yml type; any other extension leaves the
                        // downloader's own default in place.
                        downloader.setOutputFileType("yml");
                    }
                    downloader.setProcessType(metaData.getProcessType());
                    downloader.setProcessName(metaData.getProcessName());
                    // parseArguments sets a parent only in its component and application branch,
                    // so generic and external approval downloads pass whatever ProcessMetaData
                    // holds by default.
                    downloader.setParentName(metaData.getParentName());
                }
                // Translation reads the JSON source and writes through bufferedWriter, which the
                // inner try closes right after.
                translator.translate();
            }

        }
    }

    /**
     * Example: version 3 gives the name '<id>:3', while the -1 marker set for non-generic types
     * gives '<id>:latest'.
     */
    protected ParseSourceName createParseSourceName() {
        Arguments arguments = getArguments().get();
        UUID processId = arguments.getProcessId();
        int processVersion = arguments.getProcessVersion();
        if (processVersion == -1) {
            return new ParseSourceName(processId + ":latest"); //get the latest version always
        }
        return new ParseSourceName(processId + ":" + processVersion);
    }

    protected ParseSinkName createParseSinkName(String fileName) {
        return new ParseSinkName(fileName);
    }

    protected Optional<Arguments> getArguments() {
        return arguments;
    }

    protected DownloadMethod getDownloadMethod() {
        return downloadMethod;
    }

    /**
     * Builds the JSON of a minimal process: a fresh graph whose start step gets one finish action
     * pointing at the finish step. The step-by-name map processor runs over the graph before
     * GraphJsonBuilder turns it into the returned object.
     */
    private JsonObject createEmptyProcessRootActivity() throws ParseException {
        StepGraph stepGraph = new StepGraph();
        GraphJsonBuilder graphBuilder = new GraphJsonBuilder();
        PopulateStepByNameMapProcessor stepByNameMapProcessor = new PopulateStepByNameMapProcessor();
        stepGraph.getStartStep().addAction(new StepActionFinish(stepGraph.getFinishStep()));
        stepByNameMapProcessor.process(stepGraph);
        graphBuilder.process(stepGraph);
        return graphBuilder.getJson();
    }
}
