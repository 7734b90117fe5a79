package uts.sdk.modules.utsBillImport;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int uts_bill_import_shortcut_bookkeeping = 2131231282;
    public static int uts_bill_import_shortcut_chart = 2131231283;
    public static int uts_bill_import_shortcut_family = 2131231284;
  }
}
