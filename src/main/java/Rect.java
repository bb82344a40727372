// A simple class for containing rectangle dimensions

class Rect {
    int x; // x position
    int y; // y position
    int width; // width
    int height; // height

    /**
     * Stores origin and size as given, with no checks on the values.
     */
    public Rect(int x0, int y0, int w, int h) {

        x = x0;
        y = y0;
        width = w;
        height = h; 
    } 
}
