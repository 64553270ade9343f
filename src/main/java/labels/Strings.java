package labels;

/** Source texts (translated by the callers) for a printer's route as PrinterUtils.getPrinterSource gives it. */
public final class Strings {
    public static String routeLabel(int route) {
        switch (route) {
            case 1:
                return "Prin calculator";
            case 2:
                return "Direct la imprimantă";
            case 3:
                return "Wi-Fi + PC";
            default:
                return "";
        }
    }
}
