/*
 * Binds saved user accounts to list rows and reports row taps and delete taps back through a
 * clickListener set by the caller. Each row shows the phone number with a phone icon when one is
 * present, otherwise the user name with a user icon, plus a login-time text that SDKUtils builds
 * from the stored last-login time. An editing flag, switched by setEditing, shows or hides the
 * delete button on every row, and row views are recycled through a UserHolder kept in the view
 * tag.
 */
package com.valvobex.center.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.center.bean.UserBean;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;

import java.util.List;

public class UserListAdapter extends BaseAdapter {
    private List<UserBean> userBeanList;
    private Context mContext;
    private boolean isEditing = false;
    /**
     * Receiver of the del and click callbacks; it may stay null, in which case taps do nothing.
     */
    private clickListener listener;

    public UserListAdapter(Context context, List<UserBean> list){
        mContext = context;
        userBeanList = list;
    }

    /**
     * Both callbacks get the adapter position of the tapped row, which indexes the list passed to
     * the constructor.
     */
    public interface clickListener{
        void del(int i);
        void click(int i);
    }

    @Override
    public int getCount() {
        return userBeanList.size();
    }

    @Override
    public Object getItem(int i) {
        return userBeanList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        UserHolder holder;
        if(convertView == null){
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(ResourceHelper.getIdByName(mContext, "layout", "ssc_item_user"),
                    null);
            holder = new UserHolder();
            holder.listItem = view.findViewById(ResourceHelper.getIdByName(mContext, "id", "ssc_rl_item"));
            holder.userIcon = view.findViewById(ResourceHelper.getIdByName(mContext, "id", "ssc_iv_user_icon"));
            holder.userName = view.findViewById(ResourceHelper.getIdByName(mContext, "id", "ssc_tv_phone_num"));
            holder.lastTime = view.findViewById(ResourceHelper.getIdByName(mContext, "id", "ssc_tv_login_time"));
            holder.delUser = view.findViewById(ResourceHelper.getIdByName(mContext, "id", "ssc_iv_del_user"));
            view.setTag(holder);
        }else {
            view = convertView;
            holder = (UserHolder) view.getTag();
        }
        //有手机号码时显示手机号码,否则显示用户名
        UserBean bean = userBeanList.get(position);
        if (!TextUtils.isEmpty(bean.getPhone())){
            holder.userIcon.setBackground(mContext.getResources().getDrawable(
                    ResourceHelper.getIdByName(mContext, "drawable", "ssc_ic_phone")));
            holder.userName.setText(bean.getPhone());
        } else {
            holder.userIcon.setBackground(mContext.getResources().getDrawable(
                    ResourceHelper.getIdByName(mContext, "drawable", "ssc_ic_user")));
            holder.userName.setText(bean.getUName());
        }
        //登录时间
        holder.lastTime.setText(SDKUtils.getLastTime(bean.getLastLoginTime()));
        //删除按钮
        if(isEditing){
            holder.delUser.setVisibility(View.VISIBLE);
        }else {
            holder.delUser.setVisibility(View.GONE);
        }
        // 删除
        holder.delUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.del(position);
                }
            }
        });
        // 点击条目
        holder.listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.click(position);
                }
            }
        });
        return view;
    }

    /**
     * notifyDataSetChanged makes the list rebind its visible rows, which is what applies the new
     * delete-button visibility; without it only rows bound later would change.
     */
    public void setEditing(boolean isEdit) {
        isEditing = isEdit;
        notifyDataSetChanged();
    }

    public void setClickListener(clickListener clickListener) {
        listener = clickListener;
    }

    /**
     * Holds the row's child views so findViewById and the name lookups run only when a row is
     * first inflated.
     */
    class UserHolder {
        RelativeLayout listItem;
        ImageView userIcon;
        TextView userName;
        TextView lastTime;
        ImageView delUser;
    }
}
