package de.galdalio.monsters;

public final class R {
    public static final class drawable { public static final int app_icon=0x7f010000,widget_bg=0x7f010001; }
    public static final class id { public static final int widget_action=0x7f020000,widget_title=0x7f020001; }
    public static final class layout { public static final int widget_card=0x7f030000; }
    public static final class string { public static final int app_name=0x7f040000,widget_name=0x7f040001; }
    public static final class style { public static final int AppTheme=0x7f050000; }
    public static final class xml { public static final int widget_info=0x7f060000; }
}
