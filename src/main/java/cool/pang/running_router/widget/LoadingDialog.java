/*
 * Creates a title-less dialog that shows a spinning image as a loading indicator. create inflates
 * the layout, starts the rotation on its image and removes the title bar, and only then adds the
 * view, because window features must be requested before content is added. The key override leaves
 * every key except back to the normal Dialog handling.
 */
package cool.pang.running_router.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cool.dong.router.R;

/**
 * 加载对话框
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public LoadingDialog(Context context) {
        super(context);
    }

    /**
     * 得到自定义的progressDialog
     */
    public static LoadingDialog create(Context context) {
        // The view is inflated with no parent, so addContentView below supplies its layout params:
        // full width, with height wrapping the content.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View loadingView = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view
        LoadingDialog dialog = new LoadingDialog(context, R.style.loading_dialog);// 创建自定义样式dialog
        // loading动画
        ImageView loadingImageView = loadingView.findViewById(R.id.loading_view);
        Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_loading);
        // The rotation is started here, once per create call, rather than each time the dialog is
        // shown.
        loadingImageView.startAnimation(rotateAnimation);
        // 去掉标题栏
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.addContentView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return dialog;
    }

    /**
     * 使返回键无效
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only KEYCODE_BACK is intercepted; every other key reaches Dialog.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else
            return super.onKeyDown(keyCode, event);
    }

}
