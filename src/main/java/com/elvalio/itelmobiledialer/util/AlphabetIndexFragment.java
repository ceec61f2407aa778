/*
 * Shows a vertical index list of 'A' to 'Z' plus '#', and turns a touch height on it into a letter
 * index. onCreateView fills the list through IndexAdapter and measures it to get a total height.
 * buildIndexMap splits that height into 27 equal bands in a TreeMap keyed by vertical position.
 * The fragment, the height and the map are handed to IndexTouchListener, and getIndexAt resolves a
 * position against such a map.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class AlphabetIndexFragment extends Fragment {
    ListView indexList;
    ListView secondaryList = null;
    LinearLayoutManager layoutManager = null;
    Map<String, Integer> letterPositions = new HashMap<>();
    int selectedIndex = 0;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.index_layout, viewGroup, false);
        indexList = (ListView) view.findViewById(R.id.lvIndex);
        IndexAdapter adapter = new IndexAdapter(getActivity());
        indexList.setAdapter(adapter);
        indexList.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The list's measured height, taken with unspecified specs, times the 27 entries becomes
        // the full touch range, and buildIndexMap uses this same value as its limit.
        int height = indexList.getMeasuredHeight() * adapter.getCount();
        TreeMap<Double, Integer> treeMap = new TreeMap<>();
        buildIndexMap(treeMap, height);
        indexList.setOnTouchListener(new IndexTouchListener(this, height, treeMap));
        return view;
    }

    /**
     * Each band gets a start key mapped to its letter index and a null marker 0.1 below the next
     * band's start. With limit 270 the step is 10, giving 0→0, 9.9→null, 10→1, …, 260→26,
     * 269.9→null. With limit 0 every start key is 0 and is overwritten, leaving 0→26.
     */
    private static void buildIndexMap(TreeMap<Double, Integer> map, int limit) {
        int index = 0;
        double range = limit / 27.0;
        double position = 0;
        while (index < 27) {
            map.put(position, index++);
            position += range;
            map.put(position - 0.1, null);
        }
    }

    // Returns the letter index for a touch position; a null marker at the end of a band falls back to that band's letter
    static Object getIndexAt(TreeMap map, Object position) {
        // In the limit 270 map, 15 floors to 10 and gives 1. 9.95 floors to the 9.9 marker and
        // falls back to 0. Anything at or past 269.9 gives 26, and a negative position has no
        // floor entry and gives null.
        Map.Entry entry = map.floorEntry(position);
        if (entry != null && entry.getValue() == null) {
            entry = map.lowerEntry(entry.getKey());
        }
        if (entry == null) {
            return null;
        }
        return entry.getValue();
    }

    /**
     * Supplies the 27 row labels in the same order as the band indexes from buildIndexMap, so a
     * resolved index names the letter in that row.
     */
    final class IndexAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;
        private String[] letters = new String[27];

        /**
         * Fills 'A' to 'Z' from character codes 65 to 90 and puts '#' last. The context must be an
         * Activity, since the row inflater is taken from it.
         */
        private IndexAdapter(Context context) {
            for (int i = 0; i < 26; i++) {
                letters[i] = Character.toString((char) (i + 65));
            }
            letters[26] = "#";
            this.context = context;
            inflater = ((Activity) this.context).getLayoutInflater();
        }

        @Override
        public final int getCount() {
            return 27;
        }

        @Override
        public final Object getItem(int position) {
            return letters[position];
        }

        @Override
        public final long getItemId(int position) {
            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // A recycled row already carries a ViewHolder tag, so findViewById only runs when a
            // row is first inflated.
            if (convertView == null) {
                view = inflater.inflate(R.layout.index_single_item, parent, false);
                holder = new ViewHolder();
                holder.label = (TextView) view.findViewById(R.id.tvPhoneBookIndex);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.label.setText(letters[position]);
            return view;
        }

        final class ViewHolder {
            TextView label;
        }
    }
}
