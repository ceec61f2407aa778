/*
 * Draws a vertical side index of letters: buildSideIndex groups a cursor's rows by the first
 * character of one column, and loadSideIndex turns such a list into centered TextViews that fit
 * the view's current height. The list last passed to loadSideIndex is kept in indexEntries.
 * onSizeChanged feeds that list back in, so the letters are rebuilt and thinned again whenever the
 * layout gets a new size.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.ArrayList;

public class CustomLinearLayout extends LinearLayout {
    private Handler handler;

    /**
     * Raw sizes from the latest measure specs, written on each onMeasure call.
     */
    private volatile int measuredWidth;
    private volatile int measuredHeight;
    private ArrayList<Object[]> indexEntries;

    public CustomLinearLayout(Context context) {
        super(context);
        measuredWidth = 0;
        measuredHeight = 0;
        handler = null;
        indexEntries = new ArrayList<>();
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        measuredWidth = 0;
        measuredHeight = 0;
        handler = null;
        indexEntries = new ArrayList<>();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int newHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        measuredWidth = newWidth;
        measuredHeight = newHeight;
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Re-lays the stored entries for the new height; before any list has been loaded this is
        // the empty list from the constructor, which adds no views.
        loadSideIndex(indexEntries);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public final void loadSideIndex(ArrayList<Object[]> indexList){
        Log.v("In method","Load Side Index");
        final int sideIndexHeight = getHeight();
        Log.d("Side Index Height",String.valueOf(sideIndexHeight));
        // While the view has no height, nothing changes: the old views stay and the new list is
        // not stored.
        if (sideIndexHeight <= 0) return;
        this.indexEntries = indexList;
        removeAllViews();
        Log.d("Index List Size",""+indexList.size());
        int sizeIndex = indexList.size();
        Log.d("Index List Size", "Index List Size : " + String.valueOf(sizeIndex));
        if (sizeIndex > 0){
            double delta;
            sizeIndex = indexList.size();
            // Integer division gives how many 20px rows fit, e.g. a 400px height allows 20 letters
            // and a height under 20px allows none.
            final int indexMaxSize = (int) Math.floor(getHeight() / 20);
            // halve the number of shown letters until they fit at 20px each
            int tmpIndexListSize = sizeIndex;
            while (tmpIndexListSize > indexMaxSize) {
                tmpIndexListSize = tmpIndexListSize / 2;
            }
            // Reached when the height fits no letter at all; the views were already removed, so
            // the index shows empty.
            if (tmpIndexListSize <= 0) return;
            // Integer step between shown entries, e.g. 26 entries at 400px halve to 13 and give a
            // step of 2, so i runs 1, 3, ..., 25 and every other letter shows; 27 entries also
            // halve to 13 with step 2, showing 14 letters up to i = 27.
            delta = sizeIndex / tmpIndexListSize;
            for (double i = 1; i <= sizeIndex; i += delta) {
                Object[] tmpIndexItem = indexList.get((int) i - 1);
                String tmpLetter = tmpIndexItem[0].toString();
                TextView tmpTV = new TextView(getContext());
                tmpTV.setText(tmpLetter);
                tmpTV.setGravity(Gravity.CENTER);
                tmpTV.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                tmpTV.setTextColor(getResources().getColor(R.color.sidebar_text_color));
                // A weight of 1 on every letter splits the height evenly among them.
                LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
                tmpTV.setLayoutParams(layoutParams);
                addView(tmpTV);
            }
        }
    }

    // Each entry is {letter, first row - 1, last row} for the rows sorted by the given column
    public static ArrayList<Object[]> buildSideIndex(Cursor cursor, String name) {
        ArrayList<Object[]> indexList = new ArrayList<>();
        int alphaIndex = 0;
        // The empty start key makes the first real row open a group, which adds a placeholder
        // entry that is removed at the end.
        String prevKey = "";
        int col_index = 0;
        cursor.moveToFirst();
        int i;
        col_index = cursor.getColumnIndex(name);
        Log.d("column Index",String.valueOf(col_index));
        if (cursor.moveToFirst()) {
            i = 0;
            do {
                final String curName = cursor.getString(col_index);
                // Null or empty names get no letter but still count toward the row numbers.
                if (curName == null || curName.length() == 0) { i++; continue; }
                String curKey = curName.substring(0, 1);
                // Every row that starts with a digit shares one "#" group.
                if (curKey.charAt(0) >= '0' && curKey.charAt(0) <= '9'){
                    if (!"#".equalsIgnoreCase(prevKey)) {
                        indexList.add(new Object[]{"#".toUpperCase(), alphaIndex - 1, i - 1});
                        alphaIndex = i + 1;
                        prevKey = "#";
                    }
                }
                else if (!curKey.equalsIgnoreCase(prevKey)) {
                    // Letters compare case-insensitively, so "amy" after "Alice" stays in the "A"
                    // group; the group being closed runs from its first row to the row before this
                    // one.
                    indexList.add(new Object[]{prevKey.toUpperCase(), alphaIndex - 1, i - 1});
                    alphaIndex = i + 1;
                    prevKey = curKey;
                }
                i++;
            } while (cursor.moveToNext());
        }
        else{
            i = 0;
        }
        // Closes the last group at the cursor's final row, e.g. rows Alice, Amy, Bob yield {"A",
        // 0, 1} and {"B", 2, 2} once the placeholder is dropped; an empty cursor yields an empty
        // list.
        indexList.add(new Object[]{prevKey.toUpperCase(), alphaIndex - 1, cursor.getCount() - 1});
        if (indexList.size() > 0) {
            indexList.remove(0);
        }
        return indexList;
    }
}
