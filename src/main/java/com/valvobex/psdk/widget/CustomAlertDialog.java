/*
 * Builds a small alert dialog in code, with a message and up to two buttons and no XML layout.
 * Builder collects the texts and listeners. create() makes a titleless, full-screen dialog with a
 * transparent window, adds a CustomAlertLayout, fills in the message and wires each set button to
 * dismiss and then call its listener. A button whose text was never set is hidden, and the other
 * one is widened and centered.
 */
package com.valvobex.psdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.utils.SDKUtils;

public class CustomAlertDialog extends Dialog {
  /**
   * This constructor skips the window setup of the one-argument constructor; create() uses the
   * other one.
   */
  public CustomAlertDialog(Context context, int theme) {
    super(context, theme);
  }

  public CustomAlertDialog(Context context) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // setFlags(flags, mask): FULLSCREEN is in both, so it is set; ALT_FOCUSABLE_IM is only in the
    // mask, so it is cleared.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    // A transparent window leaves only the rounded panel of CustomAlertLayout visible.
    getWindow().setBackgroundDrawableResource(android.R.color.transparent);
  }

  public static class Builder {
    private Context mContext;
    private String msg;
    private String positiveButtonText;
    private OnClickListener positiveButtonClickListener;
    private String negativeButtonText;
    private OnClickListener negativeButtonClickListener;

    public Builder(Context mContext) {
      this.mContext = mContext;
    }

    public Builder setMsg(int resId) {
      // The cast needs the resource to be plain text; styled text comes back from getText as a
      // Spanned, which is not a String, so the cast throws ClassCastException.
      this.msg = (String) mContext.getText(resId);
      return this;
    }

    public Builder setMsg(String msg) {
      this.msg = msg;
      return this;
    }

    public Builder setPositiveButton(int positiveButtonText, OnClickListener listener) {
      this.positiveButtonText = (String) mContext.getText(positiveButtonText);
      this.positiveButtonClickListener = listener;
      return this;
    }

    public Builder setPositiveButton(String positiveButtonText, OnClickListener listener) {
      this.positiveButtonText = positiveButtonText;
      this.positiveButtonClickListener = listener;
      return this;
    }

    public Builder setNegativeButton(int negativeButtonText, OnClickListener listener) {
      this.negativeButtonText = (String) mContext.getText(negativeButtonText);
      this.negativeButtonClickListener = listener;
      return this;
    }

    public Builder setNegativeButton(String negativeButtonText, OnClickListener listener) {
      this.negativeButtonText = negativeButtonText;
      this.negativeButtonClickListener = listener;
      return this;
    }

    /**
     * Each call builds a new dialog and layout from the Builder's current fields, so one Builder
     * can create several dialogs.
     */
    public CustomAlertDialog create() {
      final CustomAlertDialog dialog = new CustomAlertDialog(mContext);
      CustomAlertLayout layout = new CustomAlertLayout(mContext);
      dialog.addContentView(layout, new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
      // A null or empty msg hides the message view instead of showing blank text.
      layout.setMsg(msg);
      if (positiveButtonText != null) {
        layout.getPositiveBtn().setText(positiveButtonText);
        layout.getPositiveBtn().setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The dialog is dismissed before the listener runs, so the listener sees a dismissed
            // dialog and gets which = BUTTON_POSITIVE.
            dialog.dismiss();
            if (positiveButtonClickListener != null) {
              positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
          }
        });
      } else {
        // With no positive text, the negative button takes a fixed 200 dp width and moves from the
        // left edge to the center.
        layout.getPositiveBtn().setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getNegativeBtn().getLayoutParams();
        lp.width = SDKUtils.dip2px(mContext, 200);
        // The left-edge rule must be removed; left in place, it would pin the button to the left
        // edge together with the center rule.
        lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
      }
      // Mirrors the positive case; when both texts are null, both buttons end up hidden.
      if (negativeButtonText != null) {
        layout.getNegativeBtn().setText(negativeButtonText);
        layout.getNegativeBtn().setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Same order as the positive button: dismiss first, then the listener with
            // BUTTON_NEGATIVE.
            dialog.dismiss();
            if (negativeButtonClickListener != null) {
              negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
          }
        });
      } else {
        layout.getNegativeBtn().setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getPositiveBtn().getLayoutParams();
        lp.width = SDKUtils.dip2px(mContext, 200);
        lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
      }
      return dialog;
    }

    /**
     * The outer RelativeLayout wraps a 326 dp wide panel with rounded corners that holds the
     * message and both buttons. The constructor must call initLayout before the other init
     * methods, because they add their views to mLayout.
     */
    public class CustomAlertLayout extends RelativeLayout {
      /**
       * View ID of the message so that both buttons can be placed BELOW it; no other view in
       * mLayout may use it.
       */
      public static final int ID_MSG = 1001;
      private Context mContext;
      private RelativeLayout mLayout;
      private TextView msgTv;
      private Button negativeBtn;
      private Button positiveBtn;

      public CustomAlertLayout(Context context) {
        super(context);
        mContext = context;
        initLayout();
        initMsgTv();
        initButtons();
      }

      private void initLayout() {
        mLayout = new RelativeLayout(mContext);
        mLayout.setLayoutParams(new RelativeLayout.LayoutParams(SDKUtils.dip2px(mContext, 326), LayoutParams.WRAP_CONTENT));
        mLayout.setBackground(SDKUtils.cornerDrawable(Color.parseColor("#F9FAFC"), SDKUtils.dip2px(mContext, 5)));
        addView(mLayout);
      }

      private void initMsgTv() {
        msgTv = new TextView(mContext);
        // Fixed 88 dp height with 16 dp margins, so longer messages do not make the panel taller.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, SDKUtils.dip2px(mContext, 88));
        lp.leftMargin = lp.rightMargin = SDKUtils.dip2px(mContext, 16);
        lp.topMargin = lp.bottomMargin = SDKUtils.dip2px(mContext, 16);
        msgTv.setLayoutParams(lp);
        msgTv.setTextColor(Color.parseColor("#282828"));
        msgTv.setTextSize(16);
        msgTv.setId(ID_MSG);
        msgTv.setGravity(Gravity.CENTER);
        mLayout.addView(msgTv);
      }

      private void initButtons() {
        negativeBtn = new Button(mContext);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, SDKUtils.dip2px(mContext, 36));
        // Negative button: under the message, on the left edge, with 24 dp side margins; create()
        // may move it to the center.
        lp.addRule(RelativeLayout.BELOW, ID_MSG);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.leftMargin = lp.rightMargin = SDKUtils.dip2px(mContext, 12 * 2);
        lp.bottomMargin = SDKUtils.dip2px(mContext, 16);
        negativeBtn.setLayoutParams(lp);
        negativeBtn.setBackground(SDKUtils.btnSelector(Color.parseColor("#F9FAFC"), Color.parseColor("#DCDCDD"), SDKUtils.dip2px(mContext, 2)));
        negativeBtn.setTextColor(Color.parseColor("#BFBFBF"));
        negativeBtn.setTextSize(14);
        mLayout.addView(negativeBtn);
        positiveBtn = new Button(mContext);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, SDKUtils.dip2px(mContext, 36));
        lp.addRule(RelativeLayout.BELOW, ID_MSG);
        // The positive button mirrors the negative one on the right edge.
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.leftMargin = lp.rightMargin = SDKUtils.dip2px(mContext, 12 * 2);
        lp.bottomMargin = SDKUtils.dip2px(mContext, 16);
        positiveBtn.setLayoutParams(lp);
        positiveBtn.setBackground(SDKUtils.btnSelector(Color.parseColor("#FAC239"), Color.parseColor("#F3AD00"), SDKUtils.dip2px(mContext, 2)));
        positiveBtn.setTextColor(Color.WHITE);
        positiveBtn.setTextSize(14);
        mLayout.addView(positiveBtn);
      }

      public void setMsg(String msg) {
        if (!TextUtils.isEmpty(msg))
          msgTv.setText(msg);
        else
          msgTv.setVisibility(View.GONE);
      }

      public Button getNegativeBtn() {
        return negativeBtn;
      }

      public Button getPositiveBtn() {
        return positiveBtn;
      }
    }
  }
}
