/*
 * Wraps a Dialog, built from a fixed style and layout, as a loading indicator with a rotating icon
 * and a text line. The private constructor is reached only through create, which sets the text
 * only when it isn't empty. show attaches the linear rotation to the icon before showing, and
 * dismiss clears it before closing. Both check isShowing first, so repeated calls do nothing. The
 * dialog starts non-cancelable; setCancelable and setOnCancelListener can change that after
 * creation.
 */
package cool.pang.running_router.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import cool.dong.router.R;

public final class LoadingDialog {
    private Context mContext;
    private Dialog mDialog;
    private TextView mTextView;
    private Animation mAnimation;
    private ImageView mIcon;

    private LoadingDialog(Context context) {
        mContext = context;
        mDialog = new Dialog(context, R.style.CustomDialog);
        mDialog.setContentView(R.layout.view_text_loading_dialog);
        // Back-key cancel and outside-touch cancel are both off. A later setCancelable(true)
        // changes only the back-key part, so outside taps stay ignored.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        // The views can only be looked up after setContentView; before it, findViewById would
        // return null.
        mIcon = (ImageView) findViewById(R.id.id_text_loading_icon);
        mTextView = (TextView) findViewById(R.id.id_text_loading_text);
        mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_loading);//加载动画资源文件
        mAnimation.setInterpolator(new LinearInterpolator());//设置匀速转动
    }

    /**
     * Finds your required view.
     */
    public View findViewById(int id) {
        return mDialog.findViewById(id);
    }


    public LayoutInflater getLayoutInflater() {
        return mDialog.getLayoutInflater();
    }


    public void setText(CharSequence text) {
        mTextView.setText(text);
    }


    public void show() {
        if (!mDialog.isShowing()) {
            // The rotation is attached only here, so it runs just while the dialog is on screen.
            mIcon.setAnimation(mAnimation);
            mDialog.show();
        }
    }

    public void dismiss() {
        if (mDialog.isShowing()) {
            // The rotation is stopped before closing, so a later show can attach the same
            // Animation again.
            mIcon.clearAnimation();
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                // 忽略关闭对话框时的异常
            }
        }
    }


    public static LoadingDialog create(Context context, String text) {
        LoadingDialog dialog = new LoadingDialog(context);

        // Null or "" keeps the text the layout defines; the one-argument create passes null.
        if (!TextUtils.isEmpty(text)) {
            dialog.setText(text);
        }

        return dialog;
    }


    public static LoadingDialog create(Context context) {
        return create(context, null);
    }


    public void setCancelable(boolean flag) {
        mDialog.setCancelable(flag);
    }


    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mDialog.setOnCancelListener(listener);
    }
}
