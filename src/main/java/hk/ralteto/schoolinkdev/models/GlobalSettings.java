/*
 * Holds the global settings from the load answer in a static; replyMessageConfirm is its only
 * field.
 */
package hk.ralteto.schoolinkdev.models;

public class GlobalSettings {
    public static GlobalSettings current;

    public boolean replyMessageConfirm;
}
