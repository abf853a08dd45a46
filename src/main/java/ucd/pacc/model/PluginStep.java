/*
 * Describes a plugin step: the plugin and command it runs, its input properties, an optional
 * working directory and an optional precondition script. It also keeps a separate list of
 * post-processing properties under their own name. Input properties go in only through addProperty
 * and are read back as an unmodifiable view, while the post-processing list is handed out
 * directly.
 */
package ucd.pacc.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Data about a plugin step.
 */
public class PluginStep extends ActionGroupStep implements PropertyContainer {
	private PluginName plugin;
	private PluginCommandName command;
	private List<Property> ppProperties;
	private String ppName = "";
	private final List<Property> properties;
	private Optional<WorkingDirectory> workingDirectory;
	private Optional<PreconditionScript> preconditionScript;

	
	public PluginStep(ParseSourcePosition position, StepName stepName, PluginName plugin, PluginCommandName command) {
		super(position, stepName);
		this.plugin = plugin;
		// Plugin and command are assigned before being checked, but a null in either still makes
		// the constructor throw, so no step is built with one missing.
		Objects.requireNonNull(plugin);
		this.command = command;
		Objects.requireNonNull(command);
		// Both lists and both Optionals start empty. The Optional setters reject null, so those
		// getters never return null.
		this.properties = new ArrayList<>();
		this.ppProperties =  new ArrayList<>();
		this.workingDirectory = Optional.empty();
		this.preconditionScript = Optional.empty();
	}
	
	public PluginName getPlugin() {
		return plugin;
	}

	public void setPlugin(PluginName plugin) {
		Objects.requireNonNull(plugin);
		this.plugin = plugin;
	}

	public PluginCommandName getCommand() {
		return command;
	}

	public void setCommand(PluginCommandName command) {
		Objects.requireNonNull(command);
		this.command = command;
	}

	@Override
	public void addProperty(Property property) {
		Objects.requireNonNull(property);
		this.properties.add(property);
	}

	@Override
	public List<Property> getProperties() {
		// Callers get a read-only view; additions must go through addProperty.
		return Collections.unmodifiableList(this.properties);
	}
	
	public Optional<WorkingDirectory> getWorkingDirectory() {
		return workingDirectory;
	}

	public void setWorkingDirectory(Optional<WorkingDirectory> workingDirectory) {
		Objects.requireNonNull(workingDirectory);
		this.workingDirectory = workingDirectory;
	}

	public Optional<PreconditionScript> getPreconditionScript() {
		return preconditionScript;
	}

	public void setPreconditionScript(Optional<PreconditionScript> preconditionScript) {
		Objects.requireNonNull(preconditionScript);
		this.preconditionScript = preconditionScript;
	}

	@Override
	public String getPacStepKeyword() {
		return "plugin";
	}

	@Override
	public String toString() {
		return "{" + getPacStepKeyword() + " " + getName().quote() + 
				" plugin=" + getPlugin().quote() + " command=" + getCommand().quote() +
				"}";
	}

	/**
	 * Post-processing properties are kept apart from the input properties and are not shown by
	 * toString.
	 */
	public void addPostProcessingProperty(Property ppProperty) {
		Objects.requireNonNull(ppProperty);
		this.ppProperties.add(ppProperty);
	}

	public void setPostProcessingPropertyName(String ppName) {
		this.ppName = ppName;
	}

	/**
	 * Returns the empty string until a name has been set.
	 */
	public String getPostProcessingPropertyName() {
		return this.ppName;
	}
	
	/**
	 * Returns the live list, so additions made through it appear in this step.
	 */
	public List<Property> getPostProcessingProperty() {
		return this.ppProperties;
	}
}
