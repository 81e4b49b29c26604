/**
 * Holds a column and row pair, the element type that CellQueue pools and polls.
 */
class Cell
{
	int col;
	int row;

	public Cell(int col, int row) {
		this.col = col;
		this.row = row;
	}
}
