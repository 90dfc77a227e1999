/*
 * Holds one shared Dispatch, named common, that any class can reach statically.
 */
package net.calmelor.intercom;

public class DispatchQueue {
    /**
     * Volatile, so if the field is replaced, other threads see the new reference.
     */
    public static volatile Dispatch common = new Dispatch("common");
}
