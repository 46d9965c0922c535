package world.sakeenah.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brandAccent = 2131034145;

    public static int brandPrimary = 2131034146;

    public static int colorAccent = 2131034157;

    public static int colorPrimary = 2131034158;

    public static int colorPrimaryDark = 2131034159;

    public static int ic_launcher_background = 2131034181;

    public static int offlineOverlayBackground = 2131034196;

    public static int offlineOverlayText = 2131034197;
  }

  public static final class drawable {
    private drawable() {}

    public static int dialog_rounded_background = 2131165293;

    public static int ic_dialog_mark = 2131165302;

    public static int ic_launcher_foreground = 2131165303;

    public static int ic_offline = 2131165304;

    public static int ic_splash_icon = 2131165305;

    public static int ic_stat_sakeenah = 2131165306;

    public static int splash = 2131165321;
  }

  public static final class font {
    private font() {}

    public static int noto_naskh_arabic = 2131230720;
  }

  public static final class id {
    private id() {}

    public static int btnExit = 2131296325;

    public static int btnRetry = 2131296326;

    public static int btnStay = 2131296327;

    public static int exitDialogTitle = 2131296350;

    public static int farewellArabic = 2131296353;

    public static int farewellEnglish = 2131296354;

    public static int offlineTitle = 2131296387;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131492892;

    public static int dialog_exit_confirm = 2131492895;

    public static int offline_overlay = 2131492906;

    public static int overlay_exit_farewell = 2131492907;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;

    public static int custom_url_scheme = 2131689526;

    public static int gcm_defaultSenderId = 2131689528;

    public static int google_api_key = 2131689529;

    public static int google_app_id = 2131689530;

    public static int google_crash_reporting_api_key = 2131689531;

    public static int google_storage_bucket = 2131689532;

    public static int package_name = 2131689534;

    public static int project_id = 2131689535;

    public static int title_activity_main = 2131689538;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131755013;

    public static int AppTheme_NoActionBar = 2131755014;

    public static int AppTheme_NoActionBarLaunch = 2131755015;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2131886080;

    public static int file_paths = 2131886081;
  }
}
