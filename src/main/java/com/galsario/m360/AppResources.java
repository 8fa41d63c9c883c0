/*
 * Holds integer resource identifiers in nested holder classes, one per resource kind: animations,
 * arrays, colours, dimensions, drawables, view ids, layouts, mipmaps, strings, styles and XML
 * files. Each holder mixes fixed numeric literals with fields copied from the generated R class
 * when that holder is first initialised. ForegroundNotifier reads its notification icons, texts
 * and button labels from literals in DrawableIds and StringIds. The outer class and every holder
 * have private constructors, so other classes cannot instantiate them.
 */
package com.galsario.m360;

/**
 * Acts only as a namespace for the holders below and carries no state of its own.
 */
public final class AppResources {
    private AppResources() {
    }

    /**
     * Animation identifiers. As in every holder here, the fields are static but not final, so they
     * are not compile-time constants: they cannot be switch case labels, and any code can
     * overwrite them at runtime.
     */
    public static final class AnimIds {
        /**
         * The res_ name and the value spell the same number, since 0x7f01002c is 2130772012 in
         * decimal; keep the two in step when editing a literal.
         */
        public static int res_7f01002c = 2130772012;

        /**
         * Unlike the literal above, this copies R.anim.splash_anim when AnimIds is initialised, so
         * it follows whatever identifier the build assigns.
         */
        public static int splash_anim = R.anim.splash_anim;

        /**
         * This private constructor blocks instantiation, and every holder uses the same pattern.
         */
        private AnimIds() {
        }
    }

    /**
     * Array identifiers; the nine literals run without gaps from 0x7f030000 to 0x7f030008.
     */
    public static final class ArrayIds {
        public static int res_7f030000 = 2130903040;
        public static int res_7f030001 = 2130903041;
        public static int res_7f030002 = 2130903042;
        public static int res_7f030003 = 2130903043;
        public static int res_7f030004 = 2130903044;
        public static int res_7f030005 = 2130903045;
        public static int res_7f030006 = 2130903046;
        public static int res_7f030007 = 2130903047;
        public static int res_7f030008 = 2130903048;

        /**
         * The named arrays come from R.array, so a missing resource fails at compile time rather
         * than at runtime.
         */
        public static int audio_source_entries = R.array.audio_source_entries;
        public static int audio_source_values = R.array.audio_source_values;
        public static int video_quality_entries = R.array.video_quality_entries;
        public static int video_resolution_entries = R.array.video_resolution_entries;

        private ArrayIds() {
        }
    }

    /**
     * Colour identifiers, all literals. They are not in numeric order (0x7f06032b comes before
     * 0x7f06001b), so find entries by name, not by position.
     */
    public static final class ColorIds {
        public static int res_7f06032b = 2131100459;
        public static int res_7f06032c = 2131100460;
        public static int res_7f06001b = 2131099675;
        public static int res_7f060022 = 2131099682;
        public static int res_7f060023 = 2131099683;
        public static int res_7f06002a = 2131099690;
        public static int res_7f06002b = 2131099691;
        public static int res_7f06002c = 2131099692;
        public static int res_7f06002d = 2131099693;
        public static int res_7f060036 = 2131099702;
        public static int res_7f060037 = 2131099703;
        public static int res_7f060038 = 2131099704;
        public static int res_7f060072 = 2131099762;
        public static int res_7f060073 = 2131099763;
        public static int res_7f060074 = 2131099764;
        public static int res_7f060077 = 2131099767;
        public static int res_7f060078 = 2131099768;
        public static int res_7f060079 = 2131099769;
        public static int res_7f06007a = 2131099770;
        public static int res_7f06007b = 2131099771;
        public static int res_7f06007c = 2131099772;
        public static int res_7f06007d = 2131099773;
        public static int res_7f06030e = 2131100430;
        public static int res_7f06030f = 2131100431;
        public static int res_7f060310 = 2131100432;
        public static int res_7f06031a = 2131100442;
        public static int res_7f06031b = 2131100443;
        public static int res_7f06031e = 2131100446;

        private ColorIds() {
        }
    }

    /**
     * Dimension identifiers, all literals, in three unbroken runs: 0x7f070051 to 0x7f070054,
     * 0x7f07031f to 0x7f070325, and 0x7f07032d to 0x7f070333.
     */
    public static final class DimenIds {
        public static int res_7f070051 = 2131165265;
        public static int res_7f070052 = 2131165266;
        public static int res_7f070053 = 2131165267;
        public static int res_7f070054 = 2131165268;
        public static int res_7f07031f = 2131165983;
        public static int res_7f070320 = 2131165984;
        public static int res_7f070321 = 2131165985;
        public static int res_7f070322 = 2131165986;
        public static int res_7f070323 = 2131165987;
        public static int res_7f070324 = 2131165988;
        public static int res_7f070325 = 2131165989;
        public static int res_7f07032d = 2131165997;
        public static int res_7f07032e = 2131165998;
        public static int res_7f07032f = 2131165999;
        public static int res_7f070330 = 2131166000;
        public static int res_7f070331 = 2131166001;
        public static int res_7f070332 = 2131166002;
        public static int res_7f070333 = 2131166003;

        private DimenIds() {
        }
    }

    /**
     * Drawable identifiers. The ic_action_* and ic_notification_* fields are plain literals, not R
     * references, yet ForegroundNotifier builds its icons and action buttons from them, so they
     * have to match the drawables packaged with the app.
     */
    public static final class DrawableIds {
        public static int ic_action_resume = 2131230915;
        public static int ic_notification_active = 2131230920;
        public static int res_7f0800c9 = 2131230921;
        public static int res_7f0800ca = 2131230922;
        public static int res_7f0800cb = 2131230923;
        public static int res_7f0800cc = 2131230924;
        public static int res_7f0800cd = 2131230925;
        public static int res_7f0800ce = 2131230926;
        public static int res_7f0800cf = 2131230927;
        public static int res_7f0800d0 = 2131230928;
        public static int res_7f0800d2 = 2131230930;
        public static int res_7f0800d3 = 2131230931;
        public static int res_7f0800d4 = 2131230932;
        public static int res_7f0800d6 = 2131230934;
        public static int res_7f0800d7 = 2131230935;
        public static int res_7f0800d8 = 2131230936;
        public static int res_7f0800d9 = 2131230937;
        /**
         * This is the small icon of the idle notification, the one with no action buttons.
         */
        public static int ic_notification_idle = 2131230938;
        public static int res_7f080123 = 2131231011;
        public static int res_7f080124 = 2131231012;
        public static int res_7f080125 = 2131231013;
        public static int res_7f080126 = 2131231014;
        public static int res_7f080127 = 2131231015;
        public static int res_7f080128 = 2131231016;
        public static int res_7f080129 = 2131231017;
        public static int res_7f08012b = 2131231019;
        public static int res_7f080077 = 2131230839;
        public static int res_7f08012c = 2131231020;
        public static int res_7f080078 = 2131230840;
        public static int res_7f080079 = 2131230841;
        public static int res_7f08007a = 2131230842;
        public static int res_7f08007b = 2131230843;
        public static int res_7f08007c = 2131230844;
        public static int res_7f080083 = 2131230851;
        public static int res_7f080084 = 2131230852;
        public static int res_7f080089 = 2131230857;
        public static int res_7f08008a = 2131230858;
        public static int res_7f0800a3 = 2131230883;
        public static int res_7f0800a4 = 2131230884;
        public static int res_7f0800a5 = 2131230885;
        public static int res_7f0800a6 = 2131230886;
        public static int res_7f0800a9 = 2131230889;
        public static int res_7f0800ac = 2131230892;
        public static int res_7f0800ad = 2131230893;
        public static int res_7f0800b6 = 2131230902;
        public static int res_7f0800b7 = 2131230903;
        public static int res_7f0800b8 = 2131230904;
        public static int res_7f0800b9 = 2131230905;
        public static int res_7f0800ba = 2131230906;
        public static int res_7f0800bb = 2131230907;
        public static int res_7f0800bc = 2131230908;
        /**
         * ic_action_close is the close-button icon on both the active and the paused notification;
         * ic_action_pause appears only on the active one.
         */
        public static int ic_action_close = 2131230913;
        public static int ic_action_pause = 2131230914;

        /**
         * These two resolve through R.drawable at class initialisation, so they stay correct when
         * resources are renumbered, unlike the literals above.
         */
        public static int home_as_up = R.drawable.home_as_up;
        public static int page_indicator = R.drawable.page_indicator;

        private DrawableIds() {
        }
    }

    /**
     * View identifiers. The literal list is interleaved rather than sorted; for example 0x7f090182
     * is followed by 0x7f09004f.
     */
    public static final class ViewIds {
        public static int res_7f0900fa = 2131296506;
        public static int res_7f0900fb = 2131296507;
        public static int res_7f0900fc = 2131296508;
        public static int res_7f0900fd = 2131296509;
        public static int res_7f0900fe = 2131296510;
        public static int res_7f0900ff = 2131296511;
        public static int res_7f090100 = 2131296512;
        public static int res_7f090101 = 2131296513;
        public static int res_7f09011a = 2131296538;
        public static int res_7f09011b = 2131296539;
        public static int res_7f09011c = 2131296540;
        public static int res_7f09011d = 2131296541;
        public static int res_7f09011e = 2131296542;
        public static int res_7f09011f = 2131296543;
        public static int res_7f090152 = 2131296594;
        public static int res_7f090153 = 2131296595;
        public static int res_7f090154 = 2131296596;
        public static int res_7f090155 = 2131296597;
        public static int res_7f090156 = 2131296598;
        public static int res_7f090157 = 2131296599;
        public static int res_7f090158 = 2131296600;
        public static int res_7f090159 = 2131296601;
        public static int res_7f09015a = 2131296602;
        public static int res_7f09017a = 2131296634;
        public static int res_7f09017b = 2131296635;
        public static int res_7f090182 = 2131296642;
        public static int res_7f09004f = 2131296335;
        public static int res_7f090184 = 2131296644;
        public static int res_7f09005c = 2131296348;
        public static int res_7f090185 = 2131296645;
        public static int res_7f09005d = 2131296349;
        public static int res_7f090186 = 2131296646;
        public static int res_7f09009b = 2131296411;
        public static int res_7f0901ac = 2131296684;
        public static int res_7f09009c = 2131296412;
        public static int res_7f0901ad = 2131296685;
        public static int res_7f0900a1 = 2131296417;
        public static int res_7f0901ae = 2131296686;
        public static int res_7f0900af = 2131296431;
        public static int res_7f0901af = 2131296687;
        public static int res_7f0900b0 = 2131296432;
        public static int res_7f0901b0 = 2131296688;
        public static int res_7f0900c1 = 2131296449;
        public static int res_7f0901b1 = 2131296689;
        public static int res_7f0900c5 = 2131296453;
        public static int res_7f0901b2 = 2131296690;
        public static int res_7f0900c6 = 2131296454;
        public static int res_7f0901b3 = 2131296691;
        public static int res_7f0900c7 = 2131296455;
        public static int res_7f0901e4 = 2131296740;
        public static int res_7f0900c8 = 2131296456;
        public static int res_7f0901ec = 2131296748;
        public static int res_7f0900c9 = 2131296457;
        public static int res_7f0901ed = 2131296749;
        public static int res_7f0900d7 = 2131296471;
        public static int res_7f0901fc = 2131296764;
        public static int res_7f0900d8 = 2131296472;
        public static int res_7f090217 = 2131296791;
        public static int res_7f0900d9 = 2131296473;
        public static int res_7f0900e0 = 2131296480;
        public static int res_7f0900e1 = 2131296481;
        public static int res_7f0900e2 = 2131296482;
        public static int res_7f0900e3 = 2131296483;
        public static int res_7f0900f5 = 2131296501;
        public static int res_7f0900f6 = 2131296502;
        public static int res_7f0900f7 = 2131296503;
        public static int res_7f0900f8 = 2131296504;
        public static int res_7f0900f9 = 2131296505;

        /**
         * Named view ids come from R.id at class initialisation rather than from fixed literals.
         */
        public static int accept_button = R.id.accept_button;
        public static int action_about = R.id.action_about;
        public static int action_help = R.id.action_help;
        public static int fragment_container = R.id.fragment_container;
        public static int link_amazon = R.id.link_amazon;
        public static int link_google_play = R.id.link_google_play;
        public static int minimize_button = R.id.minimize_button;
        public static int stop_button = R.id.stop_button;

        private ViewIds() {
        }
    }

    /**
     * Layout identifiers, all literals, in two unbroken runs: 0x7f0c001c to 0x7f0c0021, then
     * 0x7f0c0033 to 0x7f0c0045.
     */
    public static final class LayoutIds {
        public static int res_7f0c001c = 2131492892;
        public static int res_7f0c001d = 2131492893;
        public static int res_7f0c001e = 2131492894;
        public static int res_7f0c001f = 2131492895;
        public static int res_7f0c0020 = 2131492896;
        public static int res_7f0c0021 = 2131492897;
        public static int res_7f0c0033 = 2131492915;
        public static int res_7f0c0034 = 2131492916;
        public static int res_7f0c0035 = 2131492917;
        public static int res_7f0c0036 = 2131492918;
        public static int res_7f0c0037 = 2131492919;
        public static int res_7f0c0038 = 2131492920;
        public static int res_7f0c0039 = 2131492921;
        public static int res_7f0c003a = 2131492922;
        public static int res_7f0c003b = 2131492923;
        public static int res_7f0c003c = 2131492924;
        public static int res_7f0c003d = 2131492925;
        public static int res_7f0c003e = 2131492926;
        public static int res_7f0c003f = 2131492927;
        public static int res_7f0c0040 = 2131492928;
        public static int res_7f0c0041 = 2131492929;
        public static int res_7f0c0042 = 2131492930;
        public static int res_7f0c0043 = 2131492931;
        public static int res_7f0c0044 = 2131492932;
        public static int res_7f0c0045 = 2131492933;

        private LayoutIds() {
        }
    }

    /**
     * Holds a single mipmap identifier literal.
     */
    public static final class MipmapIds {
        public static int res_7f0e0000 = 2131623936;

        private MipmapIds() {
        }
    }

    /**
     * String identifiers. notification_title, notification_idle_text, notification_active_text and
     * the action_* fields are literals that ForegroundNotifier reads for the channel name,
     * notification texts and button labels. The named fields after the literal block come from
     * R.string.
     */
    public static final class StringIds {
        public static int res_7f110061 = 2131820641;
        public static int res_7f1100ae = 2131820718;
        public static int res_7f110141 = 2131820865;
        public static int res_7f110062 = 2131820642;
        public static int res_7f1100af = 2131820719;
        public static int res_7f110142 = 2131820866;
        public static int res_7f110063 = 2131820643;
        public static int res_7f1100c6 = 2131820742;
        public static int res_7f110143 = 2131820867;
        public static int res_7f110064 = 2131820644;
        public static int res_7f1100c7 = 2131820743;
        public static int res_7f110144 = 2131820868;
        public static int res_7f110065 = 2131820645;
        public static int res_7f1100c8 = 2131820744;
        public static int res_7f110145 = 2131820869;
        public static int res_7f110066 = 2131820646;
        public static int res_7f1100c9 = 2131820745;
        public static int res_7f110146 = 2131820870;
        public static int res_7f110067 = 2131820647;
        public static int res_7f1100ca = 2131820746;
        public static int res_7f110147 = 2131820871;
        public static int res_7f110068 = 2131820648;
        public static int res_7f1100cb = 2131820747;
        public static int res_7f110148 = 2131820872;
        public static int res_7f110069 = 2131820649;
        /**
         * The active and the paused notification share this text; only their action buttons
         * differ.
         */
        public static int notification_active_text = 2131820811;
        public static int res_7f110149 = 2131820873;
        public static int res_7f11006a = 2131820650;
        public static int action_close = 2131820812;
        public static int res_7f11014a = 2131820874;
        public static int res_7f11006b = 2131820651;
        public static int action_pause = 2131820813;
        public static int res_7f11014b = 2131820875;
        public static int res_7f11006c = 2131820652;
        public static int action_resume = 2131820814;
        public static int res_7f11014c = 2131820876;
        public static int res_7f11006d = 2131820653;
        public static int notification_idle_text = 2131820815;
        public static int res_7f11014d = 2131820877;
        public static int res_7f11006e = 2131820654;
        public static int res_7f110110 = 2131820816;
        public static int res_7f11014e = 2131820878;
        public static int res_7f11006f = 2131820655;
        public static int res_7f110111 = 2131820817;
        public static int res_7f11014f = 2131820879;
        public static int res_7f110070 = 2131820656;
        public static int res_7f110112 = 2131820818;
        public static int res_7f110150 = 2131820880;
        public static int res_7f110071 = 2131820657;
        public static int res_7f110113 = 2131820819;
        public static int res_7f110151 = 2131820881;
        public static int res_7f110072 = 2131820658;
        public static int res_7f110114 = 2131820820;
        public static int res_7f110152 = 2131820882;
        public static int res_7f110073 = 2131820659;
        public static int res_7f110115 = 2131820821;
        public static int res_7f110157 = 2131820887;
        public static int res_7f110074 = 2131820660;
        public static int res_7f110116 = 2131820822;
        public static int res_7f110158 = 2131820888;
        public static int res_7f110075 = 2131820661;
        public static int res_7f110117 = 2131820823;
        public static int res_7f110159 = 2131820889;
        public static int res_7f110079 = 2131820665;
        public static int res_7f110118 = 2131820824;
        public static int res_7f11007a = 2131820666;
        public static int res_7f110119 = 2131820825;
        public static int res_7f11007b = 2131820667;
        public static int res_7f11011a = 2131820826;
        public static int res_7f11007f = 2131820671;
        public static int res_7f11011b = 2131820827;
        public static int res_7f110080 = 2131820672;
        public static int res_7f110121 = 2131820833;
        public static int res_7f11001b = 2131820571;
        public static int res_7f110081 = 2131820673;
        public static int res_7f110122 = 2131820834;
        public static int res_7f11001c = 2131820572;
        public static int res_7f110082 = 2131820674;
        public static int res_7f110123 = 2131820835;
        public static int res_7f11001d = 2131820573;
        public static int res_7f110083 = 2131820675;
        public static int res_7f110124 = 2131820836;
        public static int res_7f11001e = 2131820574;
        public static int res_7f110084 = 2131820676;
        public static int res_7f110125 = 2131820837;
        public static int res_7f11001f = 2131820575;
        public static int res_7f110085 = 2131820677;
        public static int res_7f110127 = 2131820839;
        public static int res_7f110020 = 2131820576;
        public static int res_7f110086 = 2131820678;
        public static int res_7f110128 = 2131820840;
        public static int res_7f110021 = 2131820577;
        public static int res_7f110087 = 2131820679;
        public static int res_7f110129 = 2131820841;
        /**
         * Serves both as the notification channel name and as the title of every notification.
         */
        public static int notification_title = 2131820579;
        public static int res_7f110088 = 2131820680;
        public static int res_7f11012a = 2131820842;
        public static int res_7f11003c = 2131820604;
        public static int res_7f110089 = 2131820681;
        public static int res_7f11012b = 2131820843;
        public static int res_7f11004f = 2131820623;
        public static int res_7f11008a = 2131820682;
        public static int res_7f11012c = 2131820844;
        public static int res_7f110050 = 2131820624;
        public static int res_7f11008b = 2131820683;
        public static int res_7f110131 = 2131820849;
        public static int res_7f110051 = 2131820625;
        public static int res_7f11008c = 2131820684;
        public static int res_7f110132 = 2131820850;
        public static int res_7f110053 = 2131820627;
        public static int res_7f11008d = 2131820685;
        public static int res_7f110133 = 2131820851;
        public static int res_7f110054 = 2131820628;
        public static int res_7f11008e = 2131820686;
        public static int res_7f110134 = 2131820852;
        public static int res_7f110055 = 2131820629;
        public static int res_7f11008f = 2131820687;
        public static int res_7f110135 = 2131820853;
        public static int res_7f110056 = 2131820630;
        public static int res_7f110090 = 2131820688;
        public static int res_7f110136 = 2131820854;
        public static int res_7f110057 = 2131820631;
        public static int res_7f110091 = 2131820689;
        public static int res_7f110137 = 2131820855;
        public static int res_7f110058 = 2131820632;
        public static int res_7f110092 = 2131820690;
        public static int res_7f110138 = 2131820856;
        public static int res_7f110059 = 2131820633;
        public static int res_7f110093 = 2131820691;
        public static int res_7f110139 = 2131820857;
        public static int res_7f11005a = 2131820634;
        public static int res_7f110094 = 2131820692;
        public static int res_7f11013a = 2131820858;
        public static int res_7f11005b = 2131820635;
        public static int res_7f110095 = 2131820693;
        public static int res_7f11013b = 2131820859;
        public static int res_7f11005c = 2131820636;
        public static int res_7f110096 = 2131820694;
        public static int res_7f11013c = 2131820860;
        public static int res_7f11005d = 2131820637;
        public static int res_7f1100aa = 2131820714;
        public static int res_7f11013d = 2131820861;
        public static int res_7f11005e = 2131820638;
        public static int res_7f1100ab = 2131820715;
        public static int res_7f11013e = 2131820862;
        public static int res_7f11005f = 2131820639;
        public static int res_7f1100ac = 2131820716;
        public static int res_7f11013f = 2131820863;
        public static int res_7f110060 = 2131820640;
        public static int res_7f1100ad = 2131820717;
        public static int res_7f110140 = 2131820864;

        /**
         * From here on each field copies an R.string value at class initialisation, so a removed
         * string resource breaks compilation here.
         */
        public static int about_title = R.string.about_title;
        public static int about_version_format = R.string.about_version_format;
        public static int acknowledgement_title = R.string.acknowledgement_title;
        public static int app_name = R.string.app_name;
        public static int assistant_title = R.string.assistant_title;
        public static int audio_source_summary = R.string.audio_source_summary;
        public static int developer_mode_on = R.string.developer_mode_on;
        public static int device_name_summary = R.string.device_name_summary;
        public static int general_title = R.string.general_title;
        public static int help_title = R.string.help_title;
        public static int how_it_works_title = R.string.how_it_works_title;
        public static int key_developer_category = R.string.key_developer_category;
        public static int key_settings_category = R.string.key_settings_category;
        public static int offline_message = R.string.offline_message;
        public static int offline_title = R.string.offline_title;
        public static int oobe_feature_highlight = R.string.oobe_feature_highlight;
        public static int oobe_feature_text = R.string.oobe_feature_text;
        public static int oobe_hint_remote = R.string.oobe_hint_remote;
        public static int oobe_hint_touch = R.string.oobe_hint_touch;
        public static int oobe_intro_hint = R.string.oobe_intro_hint;
        public static int oobe_intro_title = R.string.oobe_intro_title;
        public static int pairing_failed_message = R.string.pairing_failed_message;
        public static int pairing_failed_title = R.string.pairing_failed_title;
        public static int pairing_rejected_message = R.string.pairing_rejected_message;
        public static int pairing_request_message = R.string.pairing_request_message;
        public static int pairing_request_title = R.string.pairing_request_title;
        public static int requirement_title = R.string.requirement_title;
        public static int session_uptime = R.string.session_uptime;
        public static int share_chooser_title = R.string.share_chooser_title;
        public static int share_dialog_message = R.string.share_dialog_message;
        public static int share_subject = R.string.share_subject;
        public static int share_text = R.string.share_text;
        public static int terms_of_use_title = R.string.terms_of_use_title;
        public static int upgrade_cancel = R.string.upgrade_cancel;
        public static int upgrade_confirm = R.string.upgrade_confirm;
        public static int upgrade_message = R.string.upgrade_message;
        public static int video_quality_summary = R.string.video_quality_summary;
        public static int video_resolution_summary = R.string.video_resolution_summary;

        private StringIds() {
        }
    }

    /**
     * Style identifiers: seven literals plus dialog_style from R.style.
     */
    public static final class StyleIds {
        public static int res_7f12000c = 2131886092;
        public static int res_7f12000d = 2131886093;
        public static int res_7f12000e = 2131886094;
        public static int res_7f12000f = 2131886095;
        public static int res_7f12017a = 2131886458;
        public static int res_7f1201b9 = 2131886521;
        public static int res_7f12030f = 2131886863;

        public static int dialog_style = R.style.dialog_style;

        private StyleIds() {
        }
    }

    /**
     * XML resource identifiers. The literals 0x7f140000 to 0x7f140003 have no gaps, and the three
     * preferences_* fields come from R.xml.
     */
    public static final class XmlIds {
        public static int res_7f140000 = 2132017152;
        public static int res_7f140001 = 2132017153;
        public static int res_7f140002 = 2132017154;
        public static int res_7f140003 = 2132017155;

        public static int preferences_about = R.xml.preferences_about;
        public static int preferences_general = R.xml.preferences_general;
        public static int preferences_help = R.xml.preferences_help;

        private XmlIds() {
        }
    }
}
