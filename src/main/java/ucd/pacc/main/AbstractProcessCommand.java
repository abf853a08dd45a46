/*
 * Base for process-related commands. doCommand delegates to doProcessCommand, and this class holds
 * the HTTP, deploy-server-API, JSON and translator factories, which the constructor requires to be
 * non-null. It also offers parsing helpers that turn bad process IDs and versions into
 * BadArgumentException, so execute reports them as argument errors. A password is held only after
 * readPassword has prompted for it on the console.
 */
package ucd.pacc.main;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.json.spi.JsonProvider;

import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.parser.ParseException;
import ucd.pacc.upload.TranslatorFactory;
import ucd.pacc.util.IOFactory;
import ucd.pacc.util.Util;

abstract class AbstractProcessCommand extends AbstractCommand {
    
    private final HttpClientFactory httpClientFactory;
    
    private final DeployServerApiFactory deployServerApiFactory;
    
    private final JsonProvider jsonProvider;
    
    private final TranslatorFactory translatorFactory;
    
    /**
     * Stays empty until readPassword succeeds, so callers must check getPassword before using it.
     */
    private Optional<String> password;
    
    
    AbstractProcessCommand(GlobalProcessState globalProcessState,
                           IOFactory ioUtil,
                           HttpClientFactory httpClientFactory,
                           DeployServerApiFactory deployServerApiFactory,
                           JsonProvider jsonProvider,
                           TranslatorFactory translatorFactory) {
        
        super(globalProcessState, ioUtil);
        
        this.httpClientFactory = httpClientFactory;
        Objects.requireNonNull(httpClientFactory);
        this.deployServerApiFactory = deployServerApiFactory;
        Objects.requireNonNull(deployServerApiFactory);
        this.jsonProvider = jsonProvider;
        Objects.requireNonNull(jsonProvider);
        this.translatorFactory = translatorFactory;
        Objects.requireNonNull(translatorFactory);
        
        this.password = Optional.empty();
    }
    
    @Override
    protected void doCommand() throws ParseException, IOException, GeneralSecurityException {
        this.doProcessCommand();
    }
    
    protected abstract void doProcessCommand()
        throws ParseException, IOException, GeneralSecurityException;
    
    protected void readPassword() throws IOException {
        // Fails with an IOException when no console is available, for example when input is piped.
        // The password is then never stored.
        this.password = Optional.of(new String(this.mustGetConsole().readPassword("password: ")));
    }
    
    protected Optional<String> getPassword() {
        return this.password;
    }
    
    protected HttpClientFactory getHttpClientFactory() {
        return this.httpClientFactory;
    }

    protected DeployServerApiFactory getDeployServerApiFactory() {
        return this.deployServerApiFactory;
    }
    
    protected JsonProvider getJsonProvider() {
        return this.jsonProvider;
    }

    protected TranslatorFactory getTranslatorFactory() {
        return this.translatorFactory;
    }

    protected UUID parseProcessId(String str)
        throws BadArgumentException {
        try {
            // The string must be in the standard UUID text form; anything else becomes a
            // BadArgumentException that quotes the input.
            return UUID.fromString(str);

        } catch (IllegalArgumentException e) {
            throw new BadArgumentException("process ID: " + Util.quote(str), e);
        }
    }

    protected int parseProcessVersion(String str)
        throws BadArgumentException {
        // "latest" is represented as -1
        if ("latest".equals(str)) {
            // Only the exact lowercase word "latest" matches. "Latest" falls through to integer
            // parsing and is rejected.
            return -1;

        } else {
            try {
                // For example, "3" gives 3 and "x" gives BadArgumentException. "-1" parses to the
                // same value as "latest".
                return Integer.parseInt(str);

            } catch (NumberFormatException e) {
                throw new BadArgumentException("version: " + Util.quote(str), e);
            }
        }
    }
    
    /**
     * Converts the absent console into a checked IOException, so callers fail through the normal
     * IO error path.
     */
    protected ConsoleWrapper mustGetConsole() throws IOException {
        return this.getGlobalProcessState().getConsole()
            .orElseThrow(() -> new IOException("direct console access unavailable"));
    }
}
