package classes;

/**
 * A panel drawn over the level; Game draws the HUD while visible is set.
 */
abstract class Panel {
    protected final BitmapFont font;

    /**
     * Panels start visible, so the HUD is drawn until something clears this.
     */
    boolean visible = true;

    Panel(BitmapFont font) {
        this.font = font;
    }
}
