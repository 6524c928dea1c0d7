/*
 * Shared static constants: two fixed indexes and two three-element arrays of integer resource
 * identifiers.
 */
package app.res2;

public abstract class ResourceArrayIds {

    public static final int firstIndex = 0;
    public static final int secondIndex = 1;
    public static final int[] groupAIds = { 2130968772, 2130969052, 2130969053 };
    public static final int[] groupBIds = { 2130968706, 2130968818, 2130969389 };

}
