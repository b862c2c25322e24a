package androidx.lifecycle.runtime;

public final class R {

    private R() {
        // Util class
    }

    public static final class id {
        private id() {
            // Util class
        }

        public static int view_tree_lifecycle_owner = 2131034186;
    }
}
