/*
 * Holds one pending exception and a context string in static fields and paints them in red the
 * next time drawError runs, then clears them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ErrorTracker {

    private static Exception pendingError;
    private static String pendingContext;

    /**
     * Only the first error is kept; later ones are ignored until clearError or drawError empties
     * the slot, so the earliest failure is what gets shown.
     */
    public static void recordError(Exception ex, String context) {
        if (pendingError == null) {
            pendingError = ex;
            pendingContext = context;
        }
    }

    public static void clearError() {
        pendingError = null;
        pendingContext = null;
    }

    public static void drawError(Graphics g) {
        Font debugFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // The clip is set to a fixed rectangle before drawing, so any clip the caller left in
        // place does not apply to the text.
        g.setClip(0, 0, 128, 149);
        if (pendingContext != null || pendingError != null) {
            g.setFont(debugFont);
            g.setColor(0xffff0000);
            // Three lines at y 5, 20 and 35: version, context, then the exception in brackets;
            // clearing afterwards shows each error only once.
            g.drawString(new StringBuffer().append("v").append(GameCanvas.appVersion).toString(), 5, 5, Graphics.TOP | Graphics.LEFT);
            g.drawString(pendingContext, 5, 20, Graphics.TOP | Graphics.LEFT);
            g.drawString(new StringBuffer().append("[").append(pendingError).append("]").toString(), 5, 35, Graphics.TOP | Graphics.LEFT);
            pendingError.printStackTrace();
            pendingError = null;
            pendingContext = null;
        }
    }
}
