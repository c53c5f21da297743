/*
 * Keeps one shared Activity reference in a lazily created singleton, so other code can read it or
 * show a simple alert on it. setActivity has to run before showAlert, because the dialog is built
 * on that stored Activity.
 */
package com.jz.jzmy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class WebActivityManager {

   private static WebActivityManager instance;
   private Activity mActivity;

   public static WebActivityManager getInstance() {
        if(instance == null) {
            instance = new WebActivityManager();
        }

        return instance;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void showAlert(String text) {
       AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
       builder.setTitle("提示：");
       builder.setMessage(text);
       // Cancelable, so the back key can also close the dialog, not only the button.
       builder.setCancelable(true);
       builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {

               dialog.dismiss();
           }
       });
       builder.show();
    }
}
