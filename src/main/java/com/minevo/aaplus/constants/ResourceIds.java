package com.minevo.aaplus.constants;

/**
 * Compile-time int constants are inlined into callers, so a changed value takes effect only after
 * callers are recompiled.
 */
public final class ResourceIds {
    public static final class Attributes {
    };

    public static final class Drawables {
        public static final int drawableId = 0x7F020000;
    }

    public static final class Ids {
        public static final int idOne   = 0x7F050000;
        public static final int idTwo   = 0x7F050001;
        public static final int idThree = 0x7F050002;
        public static final int idFour  = 0x7F050003;
    }

    public static final class Layouts {
        public static final int layoutId = 0x7F030000;
    }

    public static final class Strings {
        public static final int stringIdTwo = 0x7F040001;
        public static final int stringIdOne = 0x7F040000;
    }
}
