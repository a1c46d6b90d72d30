/*
 * Groups fixed int resource identifiers by kind into nested constant classes: drawables, view ids,
 * layouts and strings, with Attributes left empty.
 */
package com.minevo.aaplus.constants;

public final class ResourceIds {
    public static final class Attributes {
    };

    public static final class Drawables {
        public static final int icon = 0x7F020000;
    }

    public static final class Ids {
        /**
         * Static final int constants are inlined into callers at compile time, so changing a value
         * requires recompiling any code that uses it.
         */
        public static final int appButton    = 0x7F050000;
        public static final int deviceButton = 0x7F050001;
        public static final int tokenButton  = 0x7F050002;
        public static final int verifyButton = 0x7F050003;
    }

    public static final class Layouts {
        public static final int main = 0x7F030000;
    }

    public static final class Strings {
        public static final int app_name = 0x7F040001;
        public static final int hello = 0x7F040000;
    }
}
