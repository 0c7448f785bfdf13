/* Stand-in for the logging library com.sap.tracelog (not served by any registry): the per-thread trace context
 * (passport) and the spec that carries it into an asynchronous step run by another thread (see Scope). */
package com.sap.tracelog;

public final class Context {
    static final ThreadLocal<Info> CURRENT = ThreadLocal.withInitial(() -> new Info(null));

    private Context() {
    }

    public static final class Info {
        private final String passport;

        Info(String passport) {
            this.passport = passport;
        }

        /** The context of the current thread. */
        public static Info get() {
            return CURRENT.get();
        }

        /** The passport (hex text) of this context, or null when none was given. */
        public String passport() {
            return passport;
        }
    }

    /** Captures the context of the thread that made it; {@link EventInfo#asyncStep} resumes it. */
    public static final class AsyncStepSpec {
        final Info info;

        AsyncStepSpec(Info info) {
            this.info = info;
        }
    }

    public static final class Updater {
        private static final Updater INSTANCE = new Updater();

        public static Updater get() {
            return INSTANCE;
        }

        public AsyncStepSpec makeAsyncStepSpec() {
            return new AsyncStepSpec(Info.get());
        }
    }
}
