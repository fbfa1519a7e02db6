package com.aldavo;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bajiz_bg_obsidian = 2131034145;

    public static int bajiz_electric_blue = 2131034146;

    public static int bajiz_primary_cyan = 2131034147;

    public static int bajiz_quantum_violet = 2131034148;

    public static int bajiz_surface_dark = 2131034149;

    public static int bajiz_vpn_connected = 2131034150;

    public static int bajiz_vpn_disconnected = 2131034151;

    public static int ic_launcher_background = 2131034229;
  }

  public static final class drawable {
    private drawable() {}

    public static int badge_background = 2131165308;

    public static int ic_bajiz_shield = 2131165344;

    public static int ic_launcher_background = 2131165356;

    public static int ic_launcher_foreground = 2131165357;

    public static int power_button_bg = 2131165501;

    public static int power_pulse_bg = 2131165502;
  }

  public static final class id {
    private id() {}

    public static int adView = 2131230791;

    public static int bgPulse = 2131230822;

    public static int btnConnect = 2131230834;

    public static int cardServer = 2131230839;

    public static int layoutConnectContainer = 2131230979;

    public static int layoutHeader = 2131230980;

    public static int layoutSpeedCards = 2131230981;

    public static int tvConnectionStatus = 2131231248;

    public static int tvDownloadSpeed = 2131231249;

    public static int tvServerPing = 2131231250;

    public static int tvServerTitle = 2131231251;

    public static int tvUploadSpeed = 2131231252;

    public static int tvVipBadge = 2131231253;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;
  }

  public static final class string {
    private string() {}

    public static int admob_app_id = 2131689499;

    public static int admob_publisher_id = 2131689500;

    public static int app_name = 2131689502;

    public static int connected = 2131689544;

    public static int download = 2131689546;

    public static int fastest_server = 2131689555;

    public static int tap_to_connect = 2131689711;

    public static int upload = 2131689712;

    public static int vip_free = 2131689713;

    public static int vip_turbo = 2131689714;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_AldaVo = 2131755096;

    public static int Theme_AldaVo = 2131755688;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int file_paths = 2131886082;

    public static int network_security_config = 2131886090;
  }
}
