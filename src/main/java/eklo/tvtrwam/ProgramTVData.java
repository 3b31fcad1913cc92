package eklo.tvtrwam;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * One entry of the TV programme of a day, as stored in progtvdb.
 */
public class ProgramTVData extends ProgramData {
	public String progDesc;

	public ProgramTVData(long id, String date, String time, String title, String desc) {
		super(id, date, time, title);
		this.progDesc = desc;
	}

	/**
	 * Replaces the stored programme of each date in the list with its entries. Returns "" when
	 * saved, otherwise the error text.
	 */
	public static String saveProgram(SQLiteDatabase db, List<ProgramTVData> prog) {
		db.beginTransaction();
		try {
			for (ProgramTVData item : prog) {
				db.execSQL("delete from progtvdb where date=?", new Object[] { item.progDate });
			}
			for (ProgramTVData item : prog) {
				db.execSQL("insert into progtvdb (date, time, title, description) values (?,?,?,?)",
						new Object[] { item.progDate, item.progTime, item.progTitle, item.progDesc });
			}
			db.setTransactionSuccessful();
			return "";
		} catch (Exception e) {
			return String.valueOf(e.getMessage());
		} finally {
			db.endTransaction();
		}
	}
}
