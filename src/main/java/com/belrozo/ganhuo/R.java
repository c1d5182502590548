package com.belrozo.ganhuo;

/** Generated resource constants. */
public final class R {
  private R() {}

  public static final class color {
    public static int accent = 2131034137;
    public static int bg = 2131034146;
    public static int bottom_nav_color = 2131034147;
    public static int card = 2131034158;
    public static int danger = 2131034163;
    public static int muted = 2131034863;
    public static int ok = 2131034866;
    public static int primary = 2131034867;
    public static int primary_dark = 2131034868;
    public static int text = 2131034889;
    public static int warn = 2131034892;

    private color() {}
  }

  public static final class drawable {
    public static int bg_input = 2131165305;
    public static int bg_role_chip = 2131165306;
    public static int bg_role_chip_dark = 2131165307;
    public static int bg_update_btn = 2131165308;
    public static int bg_update_card = 2131165309;
    public static int ic_launcher_fg = 2131165333;
    public static int ic_nav_biz = 2131165341;
    public static int ic_nav_customer = 2131165342;
    public static int ic_nav_finance = 2131165343;
    public static int ic_nav_load = 2131165344;
    public static int ic_nav_mine = 2131165345;
    public static int ic_nav_pick = 2131165346;
    public static int ic_nav_progress = 2131165347;
    public static int ic_nav_unload = 2131165348;
    public static int ic_nav_warehouse = 2131165349;
    public static int progress_update = 2131165423;

    private drawable() {}
  }

  public static final class id {
    public static int bottomNav = 2131230814;
    public static int btnAction = 2131230819;
    public static int btnCall = 2131230820;
    public static int btnComplete = 2131230821;
    public static int btnFinish = 2131230822;
    public static int btnHeaderMine = 2131230823;
    public static int btnLogin = 2131230824;
    public static int btnMineAccounts = 2131230825;
    public static int btnMineBackup = 2131230826;
    public static int btnMineCount = 2131230827;
    public static int btnMineDatabase = 2131230828;
    public static int btnMineLogout = 2131230829;
    public static int btnMineProgress = 2131230830;
    public static int btnMineUpdate = 2131230831;
    public static int btnMorePhoto = 2131230832;
    public static int btnNav = 2131230833;
    public static int btnOk = 2131230834;
    public static int btnPhoto = 2131230835;
    public static int btnRefresh = 2131230836;
    public static int btnResetAll = 2131230837;
    public static int btnShortage = 2131230838;
    public static int btnToggleLines = 2131230839;
    public static int btnUndo = 2131230840;
    public static int btnUpdateLater = 2131230841;
    public static int btnUpdateNow = 2131230842;
    public static int etPass = 2131230924;
    public static int etQty = 2131230925;
    public static int etUser = 2131230926;
    public static int fieldTabs = 2131230931;
    public static int ivPhoto = 2131230979;
    public static int ivThumb = 2131230980;
    public static int panelMine = 2131231092;
    public static int progress = 2131231108;
    public static int rbDamaged = 2131231113;
    public static int rbGood = 2131231114;
    public static int rgCondition = 2131231118;
    public static int rowActions = 2131231124;
    public static int rowMineRoles = 2131231125;
    public static int rv = 2131231127;
    public static int rvLines = 2131231128;
    public static int rvMarks = 2131231129;
    public static int spUnit = 2131231168;
    public static int tvCountHint = 2131231238;
    public static int tvCustomer = 2131231239;
    public static int tvEmpty = 2131231240;
    public static int tvErr = 2131231241;
    public static int tvFlag = 2131231242;
    public static int tvHead = 2131231243;
    public static int tvLoad = 2131231244;
    public static int tvMark = 2131231245;
    public static int tvMarkFlag = 2131231246;
    public static int tvMarkSub = 2131231247;
    public static int tvMeta = 2131231248;
    public static int tvMineAccount = 2131231249;
    public static int tvMineName = 2131231250;
    public static int tvName = 2131231251;
    public static int tvPhotoCount = 2131231252;
    public static int tvPhotoHint = 2131231253;
    public static int tvPick = 2131231254;
    public static int tvProgress = 2131231255;
    public static int tvQty = 2131231256;
    public static int tvStat = 2131231257;
    public static int tvStatus = 2131231258;
    public static int tvSub = 2131231259;
    public static int tvTitle = 2131231260;
    public static int tvUnload = 2131231261;
    public static int updateHint = 2131231266;
    public static int updateMessage = 2131231267;
    public static int updatePercent = 2131231268;
    public static int updateProgress = 2131231269;
    public static int updateStatus = 2131231270;
    public static int updateTitle = 2131231271;
    public static int updateVersion = 2131231272;
    public static int webBusiness = 2131231283;

    private id() {}
  }

  public static final class layout {
    public static int activity_count_status = 2131427356;
    public static int activity_delivery_detail = 2131427357;
    public static int activity_home = 2131427358;
    public static int activity_login = 2131427359;
    public static int activity_pick_detail = 2131427360;
    public static int activity_progress = 2131427361;
    public static int activity_return_pickup = 2131427362;
    public static int dialog_count = 2131427379;
    public static int dialog_update_available = 2131427380;
    public static int dialog_update_progress = 2131427381;
    public static int item_count_status = 2131427384;
    public static int item_line = 2131427385;
    public static int item_mark = 2131427386;
    public static int item_order = 2131427387;
    public static int item_progress = 2131427388;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {}
  }

  public static final class string {
    public static int accounts = 2131689499;
    public static int app_name = 2131689501;
    public static int backup = 2131689503;
    public static int business = 2131689510;
    public static int check_update = 2131689521;
    public static int complete_delivery = 2131689523;
    public static int complete_pickup = 2131689524;
    public static int confirm_line = 2131689525;
    public static int count_status = 2131689526;
    public static int database = 2131689527;
    public static int delivery = 2131689528;
    public static int empty_list = 2131689529;
    public static int finance = 2131689535;
    public static int finish_pick = 2131689536;
    public static int go_return_pickup = 2131689537;
    public static int hide_lines = 2131689539;
    public static int load = 2131689542;
    public static int load_all = 2131689543;
    public static int load_line = 2131689544;
    public static int login = 2131689545;
    public static int logout = 2131689546;
    public static int mine = 2131689585;
    public static int nav_customer = 2131689648;
    public static int nav_field = 2131689649;
    public static int nav_ops = 2131689650;
    public static int nav_trade = 2131689651;
    public static int nav_warehouse = 2131689652;
    public static int paper_signed = 2131689653;
    public static int password = 2131689654;
    public static int photo_mark = 2131689660;
    public static int photo_pickup = 2131689661;
    public static int photo_slip_finish = 2131689662;
    public static int pick = 2131689663;
    public static int progress = 2131689664;
    public static int refresh = 2131689665;
    public static int reset_all_count = 2131689666;
    public static int reset_count = 2131689667;
    public static int retake_mark = 2131689668;
    public static int retake_pickup = 2131689669;
    public static int return_pickup = 2131689670;
    public static int role_boss = 2131689671;
    public static int role_clerk = 2131689672;
    public static int role_delivery = 2131689673;
    public static int role_picker = 2131689674;
    public static int role_seller = 2131689675;
    public static int role_super = 2131689676;
    public static int shortage = 2131689681;
    public static int show_lines = 2131689682;
    public static int start_delivery = 2131689685;
    public static int start_return_pickup = 2131689686;
    public static int take_photo = 2131689688;
    public static int undo_line = 2131689689;
    public static int unload = 2131689690;
    public static int unload_line = 2131689691;
    public static int username = 2131689692;

    private string() {}
  }

  public static final class style {
    public static int Theme_GanhuoWms = 2131755559;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131886080;
    public static int network_security_config = 2131886081;

    private xml() {}
  }
}
