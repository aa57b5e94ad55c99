package app.elveto.launcher;

public final class R {
  private R() {}
  public static final class drawable {
    public static int ic_mono = 2131099671;
    public static int ic_fg = 2131099670;

    public static int ic_art = 2131099669;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;
    private mipmap() {}
  }

  public static final class color {
    public static int icon_bg = 0x7f04000d;
    private color() {}
  }

  public static final class string {
    public static int app_name = 0x7f0b0000;
    private string() {}
  }

  public static final class style {
    public static int Home = 0x7f0c0000;
    public static int Home_Nash = 0x7f0c0002;
    public static int Home_Jelly = 0x7f0c0001;
    public static int Wake = 0x7f0c0008;
    private style() {}
  }

}
