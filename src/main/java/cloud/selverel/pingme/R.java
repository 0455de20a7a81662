package cloud.selverel.pingme;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int pingme_icon = 0x7f030000;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f080000;
  }
}
