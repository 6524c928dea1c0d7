/*
 * Maps a type code to a state: 0, 1 and 2 give 1, 2 and 3, and any other value, negative included,
 * gives 1.
 */
package app.parcel;

public abstract class IntMapper {
    static int mapValue(int type_value) {
        int[] values = {1, 2, 3};
        for (int i = 0; i < 3; i++) {
            int state = values[i];
            if (state == 0) {
                throw null;
            } else if (state - 1 == type_value) {
                return state;
            }
        }
        return 1;
    }
}
