/*
 * Holds the per-user settings from the load answer in a static; replyField is its only field.
 */
package hk.ralteto.schoolinkdev.models;

public class Settings {
    public static Settings current;

    public boolean replyField;
}
