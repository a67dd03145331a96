/**
 * A rectangle on the screen: its top left corner and its size.
 */
public class Rect {
    int x;
    int y;
    int width;
    int height;

    /**
     * Values are stored as given; nothing checks width or height.
     */
    Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
