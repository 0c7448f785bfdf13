/* Stand-in for the logging library com.sap.tracelog (not served by any registry): an asynchronous step installs the
 * context captured by its AsyncStepSpec in the running thread until its Scoper is closed. */
package com.sap.tracelog;

public final class Scope {
    private Scope() {
    }

    public static final class Step {
        private final EventInfo info;
        private final Context.AsyncStepSpec spec;
        private final String name;

        Step(EventInfo info, Context.AsyncStepSpec spec, String name) {
            this.info = info;
            this.spec = spec;
            this.name = name;
        }

        public Scoper scope(String description) {
            Scoper scoper = new Scoper(info, name + ": " + description, Context.CURRENT.get());
            Context.CURRENT.set(spec.info);
            info.log(null, null, "Enter " + scoper.label, null);
            return scoper;
        }
    }

    public static final class Scoper {
        private final EventInfo info;
        private final String label;
        private final Context.Info previous;

        Scoper(EventInfo info, String label, Context.Info previous) {
            this.info = info;
            this.label = label;
            this.previous = previous;
        }

        /** Ends the step: the thread gets back the context it had before. */
        public void close() {
            info.log(null, null, "Leave " + label, null);
            Context.CURRENT.set(previous);
        }
    }
}
