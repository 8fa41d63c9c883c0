/*
 * Groups selected R.string ids under one nested class. Each constant is the generated resource id,
 * not text, so it must be resolved through a Context at run time.
 */
package strings;

import com.galsario.m360.R;

/**
 * The app's string resources that the mirror-assist flow reports.
 */
public final class StringTable {
    private StringTable() {
    }

    public static final class ProbeStrings {
        /**
         * Constants keep the resource names unchanged in snake case, so each maps visibly to its
         * string key in the app's resources.
         */
        public static final int token_invalid = R.string.token_invalid;
        public static final int token_request_failed = R.string.token_request_failed;
        public static final int no_reachable_interface = R.string.no_reachable_interface;
        public static final int assist_info_invalid = R.string.assist_info_invalid;
        public static final int connect_failed = R.string.connect_failed;
        public static final int msg_token_missing = R.string.msg_token_missing;
        public static final int msg_session_invalid = R.string.msg_session_invalid;

        private ProbeStrings() {
        }
    }
}
