/*
 * Static integer resource identifiers that other code uses for lookups.
 */
package app.res2;

public abstract class ResourceIds {

    public static final int firstResId = 2131099852;
    public static final int secondResId = 2131099857;
    public static final int thirdResId = 2131099862;

}
