/*
 * Builds a lookup from a class to its BindingTarget handler out of a set of Binding pairs.
 */
package app.mapping;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.binding.BindingTarget;

public class BindingRegistry {

    final private Map bindings = new HashMap();

    public BindingRegistry(Set bindings) {
        // An element that is not a Binding throws ClassCastException; for two bindings with one
        // type, the one iterated last wins.
        for (Binding binding : (Set<Binding>) bindings) {
            this.bindings.put(binding.getType(), binding.getHandler());
        }
    }

    static public class Binding {
        private final Class type;
        private final BindingTarget handler;

        public Binding(Class type, BindingTarget handler) {
            this.type = type;
            this.handler = handler;
        }

        final Class getType() {
            return type;
        }

        final BindingTarget getHandler() {
            return handler;
        }
    }

}
