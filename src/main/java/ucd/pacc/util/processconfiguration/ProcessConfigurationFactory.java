/*
 * Picks a configuration builder by process type, ignoring letter case. Any type other than
 * "application" or "component" gets the generic builder, and a null type throws
 * NullPointerException.
 */
package ucd.pacc.util.processconfiguration;

public class ProcessConfigurationFactory {
    public static ProcessConfigurationBuilder createBuilder(String type) {
        if(type.equalsIgnoreCase("application")) {
            return new ApplicationProcessConfigurationBuilder();
        } else if(type.equalsIgnoreCase("component")) {
            return new ComponentProcessConfigurationBuilder();
        } else {
            return new GenericProcessConfigurationBuilder();
        }
    }
}
