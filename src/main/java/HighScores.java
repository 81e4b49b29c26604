/*
 * Keeps a five-entry score table, highest first, in one record of a record store. The constructor
 * reads that record, and add inserts a score and writes the whole table back, each entry as a UTF
 * name and then an int. With no record, the names stay placeholders and the scores stay zero.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

class HighScores
{
	private static final String STORE_NAME = "CannonBallsHighScores";
	private static final int SIZE = 5;
	String[] names = new String[SIZE];
	int[] scores = new int[SIZE];

	public HighScores() {
		for (int i=0;i<SIZE;i++) names[i] = "---";
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int i=0;i<SIZE;i++) {
					names[i] = in.readUTF();
					scores[i] = in.readInt();
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean qualifies(int score) {
		// A score must beat the fifth entry, so a tie with it does not enter.
		return score > scores[SIZE-1];
	}

	public void add(int score, String name) {
		if (!qualifies(score)) return;
		// move the lower entries down one place, dropping the last
		int i = SIZE-1;
		// The shift stops at the first higher or equal entry, so a new score goes below any equal
		// ones. For example, with 50,40,30,20,10 and 35, it moves 30 and 20 down, drops 10 and
		// places 35 at index 2.
		while (i>0 && scores[i-1]<score) {
			names[i] = names[i-1];
			scores[i] = scores[i-1];
			i--;
		}
		names[i] = name;
		scores[i] = score;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (i=0;i<SIZE;i++) {
				out.writeUTF(names[i]);
				out.writeInt(scores[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			try {
				if (store.getNumRecords() > 0) store.setRecord(1, data, 0, data.length);
				else store.addRecord(data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
