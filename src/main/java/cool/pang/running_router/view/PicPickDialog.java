/*
 * Builds its two-row content in code, with a divider between the rows, and pins the window to the
 * bottom at full width. The dialog listens to both rows and forwards each click, passing along the
 * clicked row, whose id is take_pic or image_select.
 */
package cool.pang.running_router.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cool.dong.router.R;
import cool.pang.running_router.util.DensityUtil;

/**
 * Bottom sheet with two choices, take_pic (camera) and image_select (gallery). A click on either
 * is handed to the listener, which tells them apart by id.
 */
public class PicPickDialog extends Dialog implements View.OnClickListener {
    private View.OnClickListener onItemClickListener;

    public PicPickDialog(Context context) {
        super(context, R.style.CustomDialog);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.addView(createItem(context, R.id.take_pic, "拍照"));
        View divider = new View(context);
        divider.setBackgroundColor(Color.parseColor("#E5E7EE"));
        // The height of 1 is in pixels, not dp, so the divider is one pixel on every density.
        layout.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        layout.addView(createItem(context, R.id.image_select, "从相册选择"));
        setContentView(layout);
        // The window is set up after setContentView. Full width with WRAP_CONTENT height makes the
        // sheet as tall as its rows.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private TextView createItem(Context context, int id, String text) {
        TextView item = new TextView(context);
        item.setId(id);
        item.setText(text);
        item.setTextSize(16);
        item.setTextColor(Color.parseColor("#40465A"));
        item.setGravity(Gravity.CENTER);
        int padding = DensityUtil.dip2px(context, 16);
        item.setPadding(padding, padding, padding, padding);
        // Both rows report to this dialog, which forwards each click, so the listener can be set
        // before or after the dialog is shown.
        item.setOnClickListener(this);
        return item;
    }

    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onClick(View v) {
        // With no listener a click does nothing. The code here never dismisses the dialog.
        if (onItemClickListener != null) {
            onItemClickListener.onClick(v);
        }
    }
}
