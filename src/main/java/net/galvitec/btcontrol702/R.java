package net.galvitec.btcontrol702;

public final class R {
    private R() {}

    public static final class array {
        public static int parNames = 2130903040;

        private array() {}
    }

    public static final class color {
        public static int black = 2131099681;
        public static int white = 2131100237;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230823;
        public static int ic_launcher_foreground = 2131230824;
        public static int seek_bg = 2131230873;
        public static int spinner_background = 2131230874;

        private drawable() {}
    }

    public static final class id {
        public static int btButton = 2131296356;
        public static int btListButton = 2131296357;
        public static int button_decrease = 2131296359;
        public static int button_increase = 2131296360;
        public static int checkBox = 2131296371;
        public static int checkBox0 = 2131296372;
        public static int checkBox1 = 2131296373;
        public static int checkBox2 = 2131296374;
        public static int checkBox3 = 2131296375;
        public static int checkBox4 = 2131296376;
        public static int checkBox5 = 2131296377;
        public static int checkBox6 = 2131296378;
        public static int checkBox7 = 2131296379;
        public static int checkBox8 = 2131296380;
        public static int dimLevel = 2131296424;
        public static int editText02 = 2131296445;
        public static int editText72 = 2131296446;
        public static int editTextDim = 2131296447;
        public static int editTextL1 = 2131296448;
        public static int editTextL2 = 2131296449;
        public static int editTextL3 = 2131296450;
        public static int editTextL4 = 2131296451;
        public static int editTextL5 = 2131296452;
        public static int editTextL6 = 2131296453;
        public static int editTextL8 = 2131296454;
        public static int editTextP1 = 2131296455;
        public static int editTextP2 = 2131296456;
        public static int editTextP3 = 2131296457;
        public static int editTextS1 = 2131296458;
        public static int editTextS2 = 2131296459;
        public static int editTextS3 = 2131296460;
        public static int editTextS4 = 2131296461;
        public static int linearLayout31 = 2131296522;
        public static int linearLayout311 = 2131296523;
        public static int linearLayout4 = 2131296524;
        public static int linearLayout444 = 2131296525;
        public static int linearLayout5000 = 2131296526;
        public static int linearLayout6 = 2131296527;
        public static int linearLayout60001 = 2131296528;
        public static int linearLayout60002 = 2131296529;
        public static int linearLayout60003 = 2131296530;
        public static int linearLayout60004 = 2131296531;
        public static int linearLayout70001 = 2131296532;
        public static int linearLayoutL0 = 2131296533;
        public static int linearLayoutL1 = 2131296534;
        public static int linearLayoutL2 = 2131296535;
        public static int linearLayoutL3 = 2131296536;
        public static int linearLayoutL4 = 2131296537;
        public static int linearLayoutL5 = 2131296538;
        public static int linearLayoutL6 = 2131296539;
        public static int linearLayoutL7 = 2131296540;
        public static int linearLayoutLD1 = 2131296541;
        public static int listView = 2131296543;
        public static int radioGroup = 2131296642;
        public static int radio_dim = 2131296643;
        public static int radio_reg = 2131296644;
        public static int scrollView1 = 2131296663;
        public static int spinner = 2131296695;
        public static int textView = 2131296742;
        public static int textView1 = 2131296743;
        public static int textView511 = 2131296744;
        public static int textView512 = 2131296745;
        public static int textView513 = 2131296746;
        public static int textView514 = 2131296747;
        public static int textView601 = 2131296748;
        public static int textView622 = 2131296749;
        public static int textViewL0 = 2131296750;
        public static int textViewL01 = 2131296751;
        public static int textViewL03 = 2131296752;
        public static int textViewL11 = 2131296753;
        public static int textViewL12 = 2131296754;
        public static int textViewL13 = 2131296755;
        public static int textViewL21 = 2131296756;
        public static int textViewL22 = 2131296757;
        public static int textViewL23 = 2131296758;
        public static int textViewL31 = 2131296759;
        public static int textViewL32 = 2131296760;
        public static int textViewL33 = 2131296761;
        public static int textViewL41 = 2131296762;
        public static int textViewL42 = 2131296763;
        public static int textViewL43 = 2131296764;
        public static int textViewL51 = 2131296765;
        public static int textViewL52 = 2131296766;
        public static int textViewL53 = 2131296767;
        public static int textViewL61 = 2131296768;
        public static int textViewL62 = 2131296769;
        public static int textViewL63 = 2131296770;
        public static int textViewL71 = 2131296771;
        public static int textViewL72 = 2131296772;
        public static int textViewL73 = 2131296773;
        public static int textViewL82 = 2131296774;
        public static int textViewL83 = 2131296775;
        public static int textViewLD11 = 2131296776;
        public static int textViewT1 = 2131296777;
        public static int textViewT2 = 2131296778;
        public static int textViewT3 = 2131296779;
        public static int tvBtName = 2131296805;

        private id() {}
    }

    public static final class layout {
        public static int activity_bt_list = 2131492892;
        public static int activity_main = 2131492893;
        public static int bt_list_item = 2131492894;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755016;
        public static int Base_Theme_BtControl702 = 2131755099;
        public static int HorizontalProgressBar = 2131755287;
        public static int Theme_BtControl702 = 2131755505;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {}
    }
}
