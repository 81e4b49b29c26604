class CellQueue
{
	Cell[] pool;
	int count;
	int next;

	public CellQueue(Cell[] pool) {
		this.pool = pool;
	}

	public void add(Cell cell) {
		// a full pool drops the cell: a throw would end the game thread
		if (count < pool.length) pool[count++] = cell;
	}

	public int size() {
		return count;
	}

	public Cell poll() {
		return (next < count) ? pool[next++] : null;
	}

	public void rewind() {
		next = 0;
	}

	public void clear() {
		count = 0;
		next = 0;
	}
}
