/*
 * Shows a list of area entries as rows with two text views, each entry a string holding a name and
 * a dialing code joined by "+". getView inflates a row layout looked up by name through
 * ResourceHelper, keeps its two TextViews in a ViewHolder stored as the view's tag, and reuses
 * recycled rows so those lookups run once per row view.
 */
package com.valvobex.center.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvobex.utils.ResourceHelper;

import java.util.List;

public class AreaListAdapter extends BaseAdapter {
    private List<String> areaList;
    private Context mContext;

    public AreaListAdapter(Context context, List<String> list){
        mContext = context;
        areaList = list;
    }
    @Override
    public int getCount() {
        return areaList.size();
    }

    @Override
    public String getItem(int position) {
        return areaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(ResourceHelper.getIdByName(mContext, "layout", "ssc_item_area"),
                    null);
            holder = new ViewHolder();
            holder.tvName = view.findViewById(ResourceHelper.getIdByName(mContext, "id", "item_area_name"));
            holder.tvCode = view.findViewById(ResourceHelper.getIdByName(mContext, "id", "item_area_code"));
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        //Example: 香港+852
        String[] area = areaList.get(position).split("\\+");
        holder.tvName.setText(area[0]);
        holder.tvCode.setText("+"+area[1]);
        return view;
    }

    class ViewHolder {
        TextView tvName;
        TextView tvCode;
    }
}
