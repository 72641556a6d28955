/*
 * Binds suggestion rows from a cursor whose first column holds the country name: newView inflates
 * a word_list_item row, and bindView puts column 0 into that row's tvWordItem text.
 */
package prilatec.postal.uspsbasic.Postal;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import prilatec.postal.uspsbasic.R;

/**
 * Suggestion rows for the country entry. The cursor's one column, _id, holds the country name.
 */
public class DictionaryAdapter extends CursorAdapter {

	public DictionaryAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		// Column 0 is also the text the entry takes when a row is chosen, so it matches what
		// bindView shows.
		return cursor.getString(0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.word_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.tvWordItem)).setText(cursor.getString(0));
	}
}
