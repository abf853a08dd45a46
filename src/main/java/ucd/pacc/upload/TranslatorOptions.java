/*
 * One shared options object stands for no settings, and none() returns that same instance on every
 * call.
 */
package ucd.pacc.upload;

/**
 * Settings handed to a translator; none() carries no settings at all.
 */
public class TranslatorOptions {
    private static final TranslatorOptions NONE = new TranslatorOptions();

    public static TranslatorOptions none() {
        return NONE;
    }
}
