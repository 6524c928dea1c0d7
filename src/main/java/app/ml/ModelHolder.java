/*
 * Holds a model and its options, both given at construction and kept in final fields.
 */
package app.ml;

import com.google.android.gms.internal.firebase_ml.e3_2;
import com.google.android.gms.internal.firebase_ml.f3_2;

public class ModelHolder {
    private final e3_2 model;
    private final f3_2 options;

    public ModelHolder(e3_2 model, f3_2 options) {
        this.model = model;
        this.options = options;
    }
}
