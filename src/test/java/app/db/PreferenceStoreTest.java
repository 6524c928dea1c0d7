/*
 * Checks that the shared PreferenceStore returns defaults for absent keys, overwrites a key on a
 * second put, and reads ints and booleans across each other.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The master database's key/value store, on a real SQLite database. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void storesIntsAndBooleansAsText() {
        PreferenceStore store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());

        assertEquals(7, store.getInt("missing", 7));
        assertTrue(store.putInt("plan", 2003));
        assertTrue(store.putInt("plan", 2011));
        assertEquals(2011, store.getInt("plan", 0));

        assertTrue(store.putBoolean("flag", true));
        assertTrue(store.getBoolean("flag", false));
        // A stored true reads back as the int 1.
        assertEquals(1, store.getInt("flag", 0));

        store.putInt("flag", 2);
        // Only 1 reads as true: the int 2 gives false even with a true default.
        assertFalse(store.getBoolean("flag", true));
    }
}
