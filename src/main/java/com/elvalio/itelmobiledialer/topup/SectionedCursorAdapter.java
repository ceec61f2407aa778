package com.elvalio.itelmobiledialer.topup;

import android.database.Cursor;
import android.widget.BaseAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the rows of a cursor sorted by a date column, with a header row before the rows of each day. View type 0 is a
 * row, 1 a header. A row at list position p is cursor row p - sectionOffsets.get(p); a header's text is
 * sectionHeaders.get(p).
 */
public abstract class SectionedCursorAdapter extends BaseAdapter {
    protected Cursor cursor;
    protected final Map<Integer, Integer> sectionOffsets = new HashMap<>();
    protected final Map<Integer, String> sectionHeaders = new HashMap<>();
    private int count;

    protected SectionedCursorAdapter(Cursor cursor, String column) {
        changeCursor(cursor, column);
    }

    public void changeCursor(Cursor cursor, String column) {
        this.cursor = cursor;
        sectionOffsets.clear();
        sectionHeaders.clear();
        count = 0;
        if (cursor == null) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("dd, MMM yyyy");
        int index = cursor.getColumnIndex(column);
        String day = null;
        for (int row = 0; cursor.moveToPosition(row); row++) {
            String rowDay = format.format(new Date(cursor.getLong(index)));
            if (!rowDay.equals(day)) {
                day = rowDay;
                sectionHeaders.put(count++, day);
            }
            sectionOffsets.put(count++, sectionHeaders.size());
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHeaders.containsKey(position) ? 1 : 0;
    }
}
