package com.baidu.padinput;

public final class R {
    public static final class id {
        public static final int multimedialayout=0x7f0a0025;
        public static final int btn_cancel=0x7f0a0027;
        public static final int btn_publish=0x7f0a0028;
        public static final int btn_login=0x7f0a002b;
        public static final int btn_route=0x7f0a002c;
        public static final int btn_draft=0x7f0a002d;
        public static final int multimedia=0x7f0a002e;
    }
    public static final class layout {
        public static final int maingraffiti=0x7f040009;
        public static final int main=0x7f04000a;
    }
    public static final class string {
        public static final int dlg_info=0x7f070007;
        public static final int dlg_cancel=0x7f07000c;
        public static final int dlg_close=0x7f07000d;
        public static final int ok=0x7f070016;
        public static final int tadi_gu=0x7f070029;
        public static final int draft_haslogin=0x7f070050;
        public static final int mml_login=0x7f070051;
        public static final int modified=0x7f070052;
    }
}
