/*
 * Shows a picker of the accounts stored through DBHelper. A login panel shows the chosen account,
 * and a list panel that replaces it shows them all. initData loads the users once and gives that
 * same list to UserListAdapter and to the row callbacks, so selection and deletion act on one
 * list. tempUser holds the chosen account; the login button sends its token through
 * UserAction.token, and other buttons close this dialog and open MainLoginDialog. showList and
 * isEditing record which panel and which mode are active, and setShowList and setEdit keep the
 * views in step with them.
 */
package com.valvobex.center.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.center.adapter.UserListAdapter;
import com.valvobex.center.bean.UserBean;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.controller.LoginController;
import com.valvobex.center.controller.UserAction;
import com.valvobex.utils.DisplayUtil;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多用户列表
 */

public class AccountsDialog extends BaseDialog implements View.OnClickListener {

    private LinearLayout ll_login;
    private LinearLayout ll_list;
    private LinearLayout ll_edit;
    private ImageView user_icon;
    private TextView tv_uname;
    private TextView tv_time;
    private ListView lv_users;
    private TextView tv_done;

    /**
     * The account whose name, icon and time the login panel shows and whose token the login button
     * sends; it resets to the first remaining user when it is deleted.
     */
    private UserBean tempUser;
    private boolean showList=false;
    private boolean isEditing=false;

    private UserListAdapter adapter;

    public AccountsDialog(Context context) {
        super(context);

        // setView looks up the title views inside this layout, so the layout must be set first.
        setContentView(ResourceHelper.getIdByName(mContext,"layout","ssc_account_list"));
        setView(ResourceHelper.getStringById(mContext,"ssc_login_title"),false,false);
        setCancelable(false);
        initView();
        // The dialog opens on the login panel with the list hidden.
        setShowList(false);
    }

    private void initView() {
        ll_login=findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_login"));
        ll_list=findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_list"));
        ll_edit=findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_edit"));
        lv_users=findViewById(ResourceHelper.getIdByName(mContext, "id", "lv_users"));

        user_icon=findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_user_icon"));
        tv_uname=findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_uname"));
        tv_time=findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_time"));
        tv_done=findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_done"));


        findViewById(ResourceHelper.getIdByName(mContext,"id","btn_login")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "rl_show_list")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext,"id","tv_other_user")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext,"id","ll_add_user")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext,"id","ll_del_user")).setOnClickListener(this);
        tv_done.setOnClickListener(this);
        // setEdit dereferences adapter, which initData creates, so initData has to run before it.
        initData();
        setEdit(isEditing);
    }

    @Override
    public void onClick(View v) {
        // The id checks below are independent ifs, each against an id resolved by name; only the
        // branch whose id matches the clicked view does anything.
        if (v.getId()==ResourceHelper.getIdByName(mContext, "id", "rl_show_list")){
            if (showList){
                setShowList(false);
            }else {
                setShowList(true);
            }
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "btn_login")) {
            // Logs in with the token saved for the selected account; on success the response goes
            // to LoginController with mContext cast to Activity, so the dialog must be built with
            // an Activity.
            UserAction.token(mContext, tempUser.getToken(), new HttpListener() {
                @Override
                public void onResponse(final JSONObject data) throws JSONException {
                    dismiss();
                    LoginController.getInstance().loginSuccess((Activity) mContext, data);
                }

                @Override
                public void onFailed(int status, String msg) {
                    // Both failure paths show msg; only the second toast argument differs, true
                    // for CODE_ANTI_LOGIN and false otherwise.
                    if (status == UserAction.CODE_ANTI_LOGIN) {
                        SSToast.showToast(mContext, msg, true, true);
                    } else {
                        SSToast.showToast(mContext, msg, false, true);
                    }
                    // Only a token error closes this picker and falls back to MainLoginDialog;
                    // other failures leave it open for another try.
                    if (status == UserAction.CODE_TOKEN_ERROR) {
                       dismiss();
                        new MainLoginDialog(mContext,false,true).show();
                    }
                }
            });

        }
        if(v.getId()==ResourceHelper.getIdByName(mContext,"id","tv_other_user")){
            dismiss();
            new MainLoginDialog(mContext,true,false).show();
        }
        if(v.getId()==ResourceHelper.getIdByName(mContext,"id","ll_add_user")){
            dismiss();
            new MainLoginDialog(mContext,false,false).show();
        }
        if(v.getId()==ResourceHelper.getIdByName(mContext,"id","ll_del_user")){
            // Edit mode stops row taps from selecting, and deletion then goes through the
            // adapter's del callback.
            setEdit(true);
        }
        if(v.getId()==ResourceHelper.getIdByName(mContext,"id","tv_done")){
            setEdit(false);
        }
    }

    private void initData(){
                // Index 0 is read without a check, so at least one stored user must exist when
                // this dialog is built; that first user is selected by default.
                final List<UserBean> users=DBHelper.getInstance().getAllUsers();
                tempUser=users.get(0);
                setNowUser();
                adapter=new UserListAdapter(mContext,users);
        lv_users.setAdapter(adapter);
        adapter.setClickListener(new UserListAdapter.clickListener() {
            @Override
            public void click(int position) {
                // While editing, row taps are ignored so that a delete tap does not also change
                // the selection.
                if(!isEditing) {
                    tempUser = users.get(position);
                    setNowUser();
                    setShowList(false);
                }
            }

            @Override
            public void del(final int position) {
                new NormalDialog(mContext,ResourceHelper.getStringById(mContext,"ssc_del_user_tips"),ResourceHelper.getStringById(mContext,"ssc_cancel"), null
                        ,ResourceHelper.getStringById(mContext,"ssc_positive"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The user is deleted from the database before the list, and the size
                        // checks below see the list after removal.
                        UserBean delUser = users.get(position);
                        DBHelper.getInstance().deleteUser(delUser);       //随时删除本地缓存用户
                        users.remove(position);
                        // With no account left there is nothing to pick, so the picker closes and
                        // MainLoginDialog opens instead.
                        if (users.size() == 0) {
                            dismiss();
                            SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_del_users_tip"), false, true);
                            new MainLoginDialog(mContext, false,false).show();
                        } else if (users.size() == 1) {
                            ViewGroup.LayoutParams params = lv_users.getLayoutParams();
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            lv_users.setLayoutParams(params);
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        // Example: users A, B, C with B selected; deleting position 1 leaves A, C
                        // (size 2), the adapter refreshes, B's UId matches, so A becomes selected.
                        // The size check keeps get(0) off an empty list.
                        if (users.size() > 0 && delUser.getUId()==tempUser.getUId()) {   //如果删除的是当前登录的账号，则选择第一位
                            tempUser = users.get(0);
                            setNowUser();
                        }
                    }
                }).show();
            }
        });
                // With a single account, the list height is set to wrap its content instead of
                // using the height from the layout.
                if (users.size() == 1) {
                    ViewGroup.LayoutParams params = lv_users.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lv_users.setLayoutParams(params);
                }
    }


    private void setNowUser(){
        // An account with a phone number is shown by that number and the phone icon; otherwise it
        // is shown by its user name and the user icon.
        if (!TextUtils.isEmpty(tempUser.getPhone())){
            user_icon.setBackground(mContext.getResources().getDrawable(ResourceHelper.getIdByName(mContext,
                    "drawable", "ssc_ic_phone")));
            tv_uname.setText(tempUser.getPhone());
        }else {
            user_icon.setBackground(mContext.getResources().getDrawable(ResourceHelper.getIdByName(mContext,
                    "drawable", "ssc_ic_user")));
            tv_uname.setText(tempUser.getUName());
        }

        tv_time.setText(SDKUtils.getLastTime(tempUser.getLastLoginTime()));
    }

    private void setShowList(boolean isShow){
        // The rl_show_list click reads this flag to decide which way to toggle.
        showList=isShow;
        if(isShow){
            ll_login.setVisibility(View.GONE);
            ll_list.setVisibility(View.VISIBLE);
        }else{
            ll_login.setVisibility(View.VISIBLE);
            ll_list.setVisibility(View.GONE);
        }
    }

    private void setEdit(boolean isEdit){
        isEditing=isEdit;
        adapter.setEditing(isEdit);
        // Edit mode hides ll_edit and shows tv_done; leaving it does the reverse, and the adapter
        // is told the same mode.
        if(isEdit){
            ll_edit.setVisibility(View.GONE);
            tv_done.setVisibility(View.VISIBLE);
        }else{
            ll_edit.setVisibility(View.VISIBLE);
            tv_done.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x= (int) event.getRawX();
        int y= (int) event.getRawY();
        // Raw screen coordinates are checked against ll_list; a touch outside it collapses back to
        // the login panel, and both paths pass the event on.
        if(!DisplayUtil.isTouchPointInView(ll_list,x,y)){
            setShowList(false);
            return super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
