package ru.privador.admin;

/**
 * Application-level resources.
 */
public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_brand = 2131165319;

    public static int ic_launcher_background = 2131165329;

    public static int ic_launcher_foreground = 2131165330;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  public static final class string {
    public static int action_locate = 2131689499;

    public static int action_lock = 2131689500;

    public static int action_logout = 2131689501;

    public static int action_lost_mode = 2131689502;

    public static int action_reboot = 2131689503;

    public static int action_wipe = 2131689504;

    public static int app_name = 2131689506;

    public static int dashboard_title = 2131689527;

    public static int devices_title = 2131689530;

    public static int login_email = 2131689542;

    public static int login_password = 2131689543;

    public static int login_server = 2131689544;

    public static int login_sign_in = 2131689545;

    public static int login_title = 2131689546;

    public static int tab_dashboard = 2131689726;

    public static int tab_devices = 2131689727;

    public static int tab_profile = 2131689728;

    private string() {}
  }

  public static final class style {
    public static int Theme_PrivadorAdmin = 2131755564;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131886080;

    public static int network_security_config = 2131886081;

    private xml() {}
  }
}
