package stone.ui;

/**
 * Type of MainCanvas.overlay, which nothing uses.
 */
public final class Overlay {
}
