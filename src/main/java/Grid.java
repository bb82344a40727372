// Named grid of integer cells

class Grid {

    String name; // name of grid
    int rows, cols; // grid dimensions
    int cells[][]; // actual grid data

    public Grid(String nameStr, int r, int c) {
        name = nameStr;
        rows = r;
        cols = c;
        // Indexed cells[row][col]; every cell starts at zero.
        cells = new int[rows][cols]; // create grid
    } 
}
