package androidx.lifecycle.runtime;

public final class R {

    private R() {
        // Util class
    }

    public static final class id_2 {
        private id_2() {
            // Util class
        }

        public static int view_tree_lifecycle_owner = 2131034186;
    }
}
