/*
 * Wraps an Android Dialog built from a fixed layout and offers setters that fill its title,
 * message, icon, optional edit box, checkbox and buttons. The object is the click listener for the
 * close, negative and positive buttons. It runs the caller's listener for the pressed button, then
 * dismisses the dialog unless autoDismiss was turned off. Static helpers create a dialog, fill its
 * title, message and buttons, and show it in one call. Those that go through createTracked also
 * store the dialog in a weak static slot, so dismissActive can close the latest one.
 */
package cool.pang.running_router.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cool.dong.router.R;

import java.lang.ref.WeakReference;

public final class CustomAlertDialog implements OnClickListener {

    /**
     * Weak slot that holds only the most recent dialog made by createTracked, and each such call
     * overwrites it. Being weak, the reference does not keep the dialog or its Context reachable.
     * Dialogs from create or createEditor are never stored here.
     */
    private static WeakReference<CustomAlertDialog> instance;

    /**
     * Used to turn string resource ids into text for the message and the button labels.
     */
    private Context context;
    private Dialog dialog;
    private ScrollView contentScroll; // 内容底部布局
    private ViewGroup contentList; // contentScroll 唯一的子布局，内容依次竖排加入
    private TextView contentText; // 显示的信息
    private ImageView contentIcon;
    private EditText editText; // 供用户输入
    private Button positiveButton; // 确认按钮
    private Button negativeButton; // 取消按钮
    private TextView titleView; // 标题
    private View titleLayout;
    private ImageButton closeButton;
    private OnClickListener positiveListener;
    private OnClickListener negativeListener;
    private OnClickListener closeListener;
    private CheckBox checkBox;
    private OnClickListener checkListener;
    /**
     * While true, each click routed through onClick dismisses the dialog after the matching
     * listener has run.
     */
    private boolean autoDismiss = true;

    /**
     * Builds the Dialog with the CustomDialog style and sets its content view first, because every
     * findView call below searches that content.
     */
    private CustomAlertDialog(Context context) {
        this.context = context;

        // Dialog 属性设置
        dialog = new Dialog(context, R.style.CustomDialog);

        dialog.setContentView(R.layout.view_alert_dialog);

        titleLayout = findView(R.id.dialog_title_layout);
        titleView = (TextView) findView(R.id.id_alert_dialog_title);

        closeButton = (ImageButton) findView(R.id.id_alert_dialog_close_btn);
        // The close, negative and positive buttons all point at this object, so onClick tells them
        // apart by view id.
        closeButton.setOnClickListener(this);

        negativeButton = (Button) findView(R.id.id_alert_dialog_negative_btn);
        negativeButton.setOnClickListener(this);

        positiveButton = (Button) findView(R.id.id_alert_dialog_positive_btn);
        positiveButton.setOnClickListener(this);

        contentScroll = (ScrollView) findView(R.id.id_alert_dialog_content);
        contentList = (ViewGroup) findView(R.id.id_alert_dialog_content_list);
        checkBox = (CheckBox) findView(R.id.id_alert_dialog_checkbox);
        editText = (EditText) findView(R.id.id_alert_edit);

        // Message text and icon live in their own inflated layout, added to contentList inside
        // contentScroll. inflateContent and addContent add further children after it.
        View alertContent = getLayoutInflater().inflate(R.layout.view_alert_dialog_content, null);

        contentText = alertContent.findViewById(R.id.alert_content_text);
        contentIcon = alertContent.findViewById(R.id.alert_content_icon);

        // Any further addContent or inflateContent call appends to contentList after this view.
        addContent(alertContent);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setTitleBackgroundResource(int titleBkg) {
        titleLayout.setBackgroundResource(titleBkg);
    }

    /**
     * Changes the window type to a system alert, making the dialog a system-level window;
     * showConfirmCancel calls it before show.
     */
    public void setSystemAlert() {
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    }

    /**
     * With isModify true the edit box is shown and the whole scrolling content area, message
     * included, is hidden. The dialog then works as an input prompt whose text is read back
     * through getInputText.
     */
    private CustomAlertDialog(Context context, boolean isModify) {
        this(context);

        if (isModify) {
            editText.setVisibility(View.VISIBLE);
            contentScroll.setVisibility(View.GONE);
        }
    }

    /**
     * Searches the dialog's content view, which the constructor has already set.
     */
    public View findView(int id) {
        return dialog.findViewById(id);
    }

    public LayoutInflater getLayoutInflater() {
        return dialog.getLayoutInflater();
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitleRes(int res) {
        titleView.setText(res);
    }

    public void addContent(View v, ViewGroup.LayoutParams params) {
        contentList.addView(v, params);
    }

    public void addContent(View v) {
        contentList.addView(v);
    }

    /**
     * Width and height are layout sizes in pixels or the ViewGroup.LayoutParams constants
     * MATCH_PARENT and WRAP_CONTENT.
     */
    public void addContentSized(View view, int width, int height) {
        contentList.addView(view, width, height);
    }

    /**
     * Inflates with contentList as parent, so the layout's root attributes are kept and the result
     * is attached at once; nothing is returned to the caller.
     */
    public void inflateContent(int resId) {
        getLayoutInflater().inflate(resId, contentList);
    }

    /**
     * Passing -1 as the icon takes the hide branch of setMessageWithIcon, so a plain message never
     * shows an icon left over from an earlier call.
     */
    public void setMessage(CharSequence message) {
        setMessageWithIcon(-1, message);
    }

    /**
     * Only a positive resource id shows the icon; 0 or any negative value hides it. The message is
     * always left-aligned here, so use setMessageText for another gravity.
     */
    public void setMessageWithIcon(int icon, CharSequence message) {
        if (icon > 0) {
            setIconResource(icon);
            showIcon();
        } else {
            hideIcon();
        }
        setMessageText(message, Gravity.LEFT);
    }

    public void setMessageText(CharSequence message, int gravity) {
        contentText.setText(message);
        contentText.setGravity(gravity);
    }

    /**
     * Makes any view it is given visible; it is not limited to views of this dialog.
     */
    public void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private void setIconResource(int res) {
        contentIcon.setImageResource(res);
    }

    private void showIcon() {
        contentIcon.setVisibility(View.VISIBLE);
    }

    private void hideIcon() {
        contentIcon.setVisibility(View.GONE);
    }

    /**
     * Defaults to left alignment, matching setMessage.
     */
    public void setMessageRes(int res) {
        setMessageRes(res, Gravity.LEFT);
    }

    public void setMessageRes(int res, int gravity) {
        setMessageText(context.getText(res), gravity);
    }

    /**
     * Resolves the label through the Context and hands it to the CharSequence overload, which also
     * makes the button visible.
     */
    public void setPositiveButton(int resId, OnClickListener listener) {
        setPositiveButton(context.getText(resId), listener);
    }

    /**
     * Setting this listener is what shows the close button. With a null listener the button still
     * shows, and a click on it then only dismisses when autoDismiss is on.
     */
    public void setCloseListener(OnClickListener listener) {
        closeButton.setVisibility(View.VISIBLE);
        closeListener = listener;
    }

    /**
     * The positive button becomes visible only through this setter or its resource-id overload. A
     * null listener still leaves it clickable, and a click then just dismisses when autoDismiss is
     * on.
     */
    public void setPositiveButton(CharSequence text, OnClickListener listener) {
        positiveButton.setText(text);
        positiveButton.setVisibility(View.VISIBLE);
        positiveListener = listener;
    }

    public void setNegativeButton(int resId, OnClickListener listener) {
        setNegativeButton(context.getText(resId), listener);
    }

    /**
     * Same rules as setPositiveButton, applied to the negative button.
     */
    public void setNegativeButton(CharSequence text, OnClickListener listener) {
        negativeButton.setText(text);
        negativeButton.setVisibility(View.VISIBLE);
        negativeListener = listener;
    }

    public void setCheckBox(CharSequence text, OnClickListener checkListener) {
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setText(text);
        this.checkListener = checkListener;
        // Called straight from the checkbox, not through onClick, so ticking it does not dismiss.
        checkBox.setOnClickListener(checkListener);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    /**
     * Reads the checkbox state, for example inside the positive listener, which onClick runs
     * before it dismisses the dialog.
     */
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void show() {
        dialog.show();
    }

    /**
     * dismissActive and onClick both dismiss through here, so an error during dismissal never
     * reaches them.
     */
    public void dismiss() {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            // 忽略关闭时的异常
        }
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
    }

    /**
     * Dispatches by view id to the stored listener, then dismisses when autoDismiss is set.
     * Because the listener runs first, it can still call getInputText or isChecked while the
     * dialog is showing. Example: a positive click with a null positiveListener and autoDismiss
     * true simply closes the dialog.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.id_alert_dialog_close_btn) {
            if (closeListener != null) {
                closeListener.onClick(v);
            }
        } else if (id == R.id.id_alert_dialog_negative_btn) {
            if (negativeListener != null) {
                negativeListener.onClick(v);
            }
        } else if (id == R.id.id_alert_dialog_positive_btn) {
            if (positiveListener != null) {
                positiveListener.onClick(v);
            }
        } else if (id == R.id.id_alert_dialog_checkbox) {
            if (checkListener != null) {
                checkListener.onClick(v);
            }
        }

        // Dismissal applies to every click that reaches this method, whichever branch matched.
        if (autoDismiss) {
            dismiss();
        }
    }

    /**
     * With false, clicks only run their listeners, and the caller must call dismiss itself.
     */
    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    /**
     * The only factory path that fills the static slot. The show helpers all use it, so
     * dismissActive closes the last dialog shown that way.
     */
    private static CustomAlertDialog createTracked(Context context) {
        CustomAlertDialog c = new CustomAlertDialog(context);
        instance = new WeakReference<CustomAlertDialog>(c);
        return c;
    }

    /**
     * Same as createEditor with false: a plain message dialog that is not stored for
     * dismissActive.
     */
    public static CustomAlertDialog create(Context context) {
        return createEditor(context, false);
    }

    public static CustomAlertDialog createEditor(Context context, boolean isModify) {
        CustomAlertDialog dialog = new CustomAlertDialog(context, isModify);
        return dialog;
    }

    /**
     * Shows a single-button dialog labelled from R.string.confirm_label; clicking the button runs
     * confirm and then dismisses.
     */
    public static void showConfirm(Context context, CharSequence title, CharSequence message, OnClickListener confirm, boolean cancelable) {
        CustomAlertDialog dialog = createTracked(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.confirm_label, confirm);
        dialog.show();
    }

    public static void showConfirm(Context context, CharSequence title, CharSequence message, OnClickListener confirm) {
        CustomAlertDialog dialog = createTracked(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.confirm_label, confirm);
        dialog.show();
    }

    /**
     * Adds a cancel button labelled from R.string.cancel_label and applies cancelable, which
     * decides whether the back key can cancel the dialog.
     */
    public static void showConfirmCancel(Context context, CharSequence title, CharSequence message, OnClickListener confirm,
            OnClickListener cancel, boolean cancelable) {
        CustomAlertDialog dialog = createTracked(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.confirm_label, confirm);
        dialog.setNegativeButton(R.string.cancel_label, cancel);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    /**
     * Only systemAlert true makes a system-level window; the five-argument overload that
     * delegates here passes false.
     */
    public static void showConfirmCancel(Context context, CharSequence title, CharSequence message, boolean systemAlert, OnClickListener confirm,
            OnClickListener cancel) {
        CustomAlertDialog dialog = createTracked(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.confirm_label, confirm);
        dialog.setNegativeButton(R.string.cancel_label, cancel);
        if (systemAlert) {
            dialog.setSystemAlert();
        }
        dialog.show();
    }

    public static void showConfirmCancel(Context context, CharSequence title, CharSequence message, OnClickListener confirm,
            OnClickListener cancel) {
        showConfirmCancel(context, title, message, false, confirm, cancel);
    }

    /**
     * Resource-id form: the title and message are looked up as strings, and the message is
     * left-aligned with no icon.
     */
    public static void showConfirm(Context context, int title, int message, OnClickListener confirm) {
        CustomAlertDialog dialog = createTracked(context);
        dialog.setTitleRes(title);
        dialog.setMessageRes(message);
        dialog.setPositiveButton(R.string.confirm_label, confirm);
        dialog.show();
    }

    public static void showConfirmCancel(Context context, int title, int message, OnClickListener confirm,
            OnClickListener cancel) {
        CustomAlertDialog dialog = createTracked(context);
        dialog.setTitleRes(title);
        dialog.setMessageRes(message);
        dialog.setPositiveButton(R.string.confirm_label, confirm);
        dialog.setNegativeButton(R.string.cancel_label, cancel);
        dialog.show();
    }

    /**
     * Every part is set from the arguments. The title and button labels are string resource ids,
     * and the icon shows only when its id is greater than zero. The dismiss listener fires on any
     * dismissal, whether from a button, a cancel or dismissActive.
     */
    public static void showFull(Context context, int title, int icon, String message, int positiveButton,
            OnClickListener positive, int negativeButton, OnClickListener negative, DialogInterface.OnDismissListener dismiss, boolean cancelable) {
        CustomAlertDialog dialog = createTracked(context);
        dialog.setTitleRes(title);
        dialog.setMessageWithIcon(icon, message);
        dialog.setPositiveButton(positiveButton, positive);
        dialog.setNegativeButton(negativeButton, negative);
        dialog.setOnDismissListener(dismiss);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    /**
     * Returns the edit box text as a String. It is meaningful mainly for dialogs made with
     * createEditor(context, true), where the box is visible.
     */
    public String getInputText() {
        return editText.getText().toString();
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Closes only the dialog last stored by createTracked. It does nothing when no dialog was
     * stored or the stored one has been garbage-collected.
     */
    public static void dismissActive() {
        if (instance != null) {
            CustomAlertDialog dialog = instance.get();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Controls whether a touch outside the window cancels the dialog, which also fires any
     * listener set through setOnCancelListener.
     */
    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

}
