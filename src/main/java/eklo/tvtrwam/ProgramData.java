package eklo.tvtrwam;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * One entry of the radio programme of a day, as stored in progdb.
 */
public class ProgramData {
	public long progId;
	public String progDate;
	public String progTime;
	public String progTitle;

	public ProgramData(long id, String date, String time, String title) {
		this.progId = id;
		this.progDate = date;
		this.progTime = time;
		this.progTitle = title;
	}

	/**
	 * Replaces the stored programme of the date with the given entries.
	 */
	public static void saveProgram(SQLiteDatabase db, String date, List<ProgramData> prog) {
		db.beginTransaction();
		try {
			db.execSQL("delete from progdb where date=?", new Object[] { date });
			for (ProgramData item : prog) {
				db.execSQL("insert into progdb (date, time, title) values (?,?,?)", new Object[] { date, item.progTime, item.progTitle });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
