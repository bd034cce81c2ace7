package lb.android;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class string {
        public static final int app_name=0x7f0c001f;
    }
    public static final class layout {
        public static final int main=0x7f03002d;
    }
    public static final class id {
        public static final int selected_view=0x7f0a0007;
    }
    public static final class drawable {
        public static final int icmpmove=0x7f020076;
    }
}
