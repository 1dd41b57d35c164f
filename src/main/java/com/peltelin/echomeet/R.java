package com.peltelin.echomeet;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int launch_background = 0x7f0800df;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int launcher_icon = 0x7f0e0001;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 0x7f1200c6;

    public static int NormalTheme = 0x7f1200c7;
  }
}
