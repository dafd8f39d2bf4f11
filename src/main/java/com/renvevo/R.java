package com.renvevo;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int clear_history=0x7f060000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int renvevo=0x7f020001;
        public static final int ninekshopico=0x7f020002;
    }
    public static final class id {
        public static final int BTConnectTextView=0x7f08000d;
        public static final int btListItemPrinterIcon=0x7f08000a;
        public static final int error_textview=0x7f08000e;
        public static final int flush_btn=0x7f08000f;
        public static final int listView1=0x7f080003;
        public static final int main_liner=0x7f080004;
        public static final int pariedButton=0x7f080001;
        public static final int progressBar1=0x7f080000;
        public static final int searchButton=0x7f080002;
        public static final int start_rel=0x7f080007;
        public static final int textView1=0x7f080008;
        public static final int textView2=0x7f080009;
        public static final int tvListItemPrinterMac=0x7f08000b;
        public static final int tvListItemPrinterName=0x7f08000c;
        public static final int web_layout=0x7f080005;
        public static final int webView1=0x7f080006;
    }
    public static final class layout {
        public static final int activity_connectbtpaired=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int activity_start=0x7f030002;
        public static final int list_item_printernameandmac=0x7f030003;
        public static final int network_error=0x7f030004;
    }
    public static final class raw {
        public static final int incomingorder=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int flush=0x7f050003;
        public static final int network_error=0x7f050004;
        public static final int url_index=0x7f050001;
        public static final int url_updata=0x7f050002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int activityTheme=0x7f070003;
        public static final int notitle=0x7f070002;
    }
}
