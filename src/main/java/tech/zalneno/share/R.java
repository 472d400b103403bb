package tech.zalneno.share;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ac = 0x7f020000;
        public static int ac2 = 0x7f020001;
        public static int bad = 0x7f020002;
        public static int bg = 0x7f020003;
        public static int card = 0x7f020004;
        public static int card2 = 0x7f020005;
        public static int ink = 0x7f020011;
        public static int line = 0x7f020012;
        public static int mut = 0x7f020013;
        public static int ok = 0x7f020016;
        public static int onac = 0x7f020017;
        public static int scrim = 0x7f020019;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_avatar = 0x7f040000;
        public static int bg_banner = 0x7f040001;
        public static int bg_card = 0x7f040002;
        public static int bg_card2 = 0x7f040003;
        public static int bg_chip = 0x7f040004;
        public static int bg_icon_btn = 0x7f040005;
        public static int bg_input = 0x7f040006;
        public static int bg_zalneno_mark = 0x7f040007;
        public static int bg_ring = 0x7f040008;
        public static int bg_send = 0x7f040009;
        public static int bg_sheet = 0x7f04000a;
        public static int btn_ac = 0x7f04000b;
        public static int btn_ghost = 0x7f04000c;
        public static int card_bg = 0x7f04000d;
        public static int dialog_bg = 0x7f040021;
        public static int dot = 0x7f040022;
        public static int glow = 0x7f040023;
        public static int ic_account = 0x7f040026;
        public static int ic_close = 0x7f040027;
        public static int ic_device_computer = 0x7f040028;
        public static int ic_device_phone = 0x7f040029;
        public static int ic_info = 0x7f04002a;
        public static int ic_phone = 0x7f04002b;
        public static int ic_qr = 0x7f04002c;
        public static int ic_send = 0x7f04002d;
        public static int ic_settings = 0x7f04002e;
        public static int ic_stat = 0x7f04002f;
        public static int ic_theme_dark = 0x7f040030;
        public static int ic_theme_light = 0x7f040031;
        public static int input_bg = 0x7f040032;
        public static int item_bg = 0x7f040033;
        public static int logo = 0x7f040034;
        public static int logo_frame = 0x7f040035;

        private drawable() {
        }
    }

    public static final class id {
        public static int aboutClose = 0x7f050000;
        public static int aboutContact = 0x7f050001;
        public static int aboutLicenses = 0x7f050002;
        public static int aboutPane = 0x7f050003;
        public static int aboutPlay = 0x7f050004;
        public static int aboutProducts = 0x7f050005;
        public static int aboutSite = 0x7f050006;
        public static int aboutVer = 0x7f050007;
        public static int bottomNav = 0x7f050035;
        public static int btnAccount = 0x7f050036;
        public static int btnHistory = 0x7f050037;
        public static int btnSend = 0x7f050038;
        public static int btnSettings = 0x7f050039;
        public static int btnTheme = 0x7f05003a;
        public static int devScroll = 0x7f050042;
        public static int deviceList = 0x7f050043;
        public static int emptyHint = 0x7f050045;
        public static int footer = 0x7f05004a;
        public static int headerLogo = 0x7f05004c;
        public static int historyList = 0x7f05004d;
        public static int historyScroll = 0x7f05004e;
        public static int langAr = 0x7f050054;
        public static int langEn = 0x7f050055;
        public static int pairClose = 0x7f05005f;
        public static int pairConfirm = 0x7f050060;
        public static int pairInput = 0x7f050061;
        public static int pairOurCode = 0x7f050062;
        public static int pairPane = 0x7f050063;
        public static int pairScan = 0x7f050064;
        public static int pairTitle = 0x7f050065;
        public static int qrClose = 0x7f050066;
        public static int qrCode = 0x7f050067;
        public static int qrDirect = 0x7f050068;
        public static int qrFallback = 0x7f050069;
        public static int qrHint = 0x7f05006a;
        public static int qrImage = 0x7f05006b;
        public static int qrPane = 0x7f05006c;
        public static int radar = 0x7f05006d;
        public static int sessionBanner = 0x7f050071;
        public static int sessionStop = 0x7f050072;
        public static int sessionText = 0x7f050073;
        public static int setFolder = 0x7f050074;
        public static int setName = 0x7f050075;
        public static int settingsClose = 0x7f050076;
        public static int settingsPane = 0x7f050077;
        public static int statusChip = 0x7f05007a;
        public static int tabDevices = 0x7f05007b;
        public static int tabHistory = 0x7f05007c;
        public static int tabReceive = 0x7f05007d;
        public static int tabSettings = 0x7f05007e;
        public static int themeDark = 0x7f050089;
        public static int themeLight = 0x7f05008a;
        public static int themeSystem = 0x7f05008b;
        public static int title = 0x7f05008d;
        public static int topBar = 0x7f05008f;
        public static int ver = 0x7f050090;
        public static int xferCancel = 0x7f050095;
        public static int xferDoneActions = 0x7f050096;
        public static int xferEta = 0x7f050097;
        public static int xferMore = 0x7f050098;
        public static int xferName = 0x7f050099;
        public static int xferOpen = 0x7f05009a;
        public static int xferPane = 0x7f05009b;
        public static int xferPct = 0x7f05009c;
        public static int xferRing = 0x7f05009d;
        public static int xferSpeed = 0x7f05009e;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f070000;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_background = 0x7f080001;
        public static int ic_launcher_foreground = 0x7f080002;
        public static int ic_launcher_monochrome = 0x7f080003;
        public static int ic_launcher_round = 0x7f080004;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        public static int brand_sub = 0x7f090001;
        public static int cancel = 0x7f090002;
        public static int confirm = 0x7f090015;
        public static int connected_direct = 0x7f090016;
        public static int device_name = 0x7f090017;
        public static int direct_on = 0x7f090018;
        public static int empty_near = 0x7f090019;
        public static int enter_code = 0x7f09001a;
        public static int lang_ar = 0x7f09001b;
        public static int lang_en = 0x7f09001c;
        public static int language = 0x7f09001d;
        public static int on_network = 0x7f09001e;
        public static int open = 0x7f09001f;
        public static int ready = 0x7f090020;
        public static int recv_channel = 0x7f090021;
        public static int recv_notify = 0x7f090022;
        public static int save_folder = 0x7f090023;
        public static int scan_qr = 0x7f090024;
        public static int send = 0x7f090025;
        public static int send_more = 0x7f090026;
        public static int settings = 0x7f090027;
        public static int share_label = 0x7f090028;
        public static int show_qr = 0x7f090029;
        public static int stop = 0x7f09002b;
        public static int your_code = 0x7f09002c;

        private string() {
        }
    }

    public static final class style {
        public static int Dialog_ZalnenoShare = 0x7f0a0000;
        public static int Theme_ZalnenoShare = 0x7f0a0006;
        public static int Theme_ZalnenoShare_Translucent = 0x7f0a0007;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f0c0000;

        private xml() {
        }
    }
}
