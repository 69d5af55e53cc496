package cool.pang.running_router.view.vertical.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One tab of VerticalTabLayout. The selected tab is white on the grey strip, so the selection
 * shows even when a title's two text colours are the same.
 */
public class TabView extends TextView {

    public TabView(Context context) {
        super(context);
        // 14 dp in pixels, rounded to nearest by the + 0.5 before the cast truncates: at density
        // 2.75, 38.5 + 0.5 gives 39.
        int padding = (int) (14 * getResources().getDisplayMetrics().density + 0.5F);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        StateListDrawable background = new StateListDrawable();
        // The selected state goes in first: StateListDrawable uses the first state set that
        // matches, and the empty set matches every state, so put first it would hide the white.
        background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(Color.WHITE));
        background.addState(new int[]{}, new ColorDrawable(Color.parseColor("#F3F5FA")));
        setBackground(background);
    }

    public void setTitle(Title title) {
        setText(title.content);
        setTextSize(title.textSize);
        // Same order rule as the background: the empty set last, or the selected colour would
        // never show.
        setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{title.selectedColor, title.normalColor}));
    }

    /**
     * Nothing in the app gives a tab a badge (the adapter returns null), so it carries nothing.
     */
    public static class Badge {
    }

    /**
     * Nothing in the app gives a tab an icon (the adapter returns null), so it carries nothing.
     */
    public static class Icon {
    }

    public static class Title {
        private final String content;
        private final int selectedColor;
        private final int normalColor;
        private final int textSize;

        /**
         * Only Builder calls this, so every Title carries the builder's defaults for what was not
         * set.
         */
        private Title(Builder builder) {
            content = builder.content;
            selectedColor = builder.selectedColor;
            normalColor = builder.normalColor;
            textSize = builder.textSize;
        }

        /**
         * Without setContent the title is empty; the text size is in sp.
         */
        public static class Builder {
            private String content = "";
            /**
             * Colours are ARGB with alpha FF, fully opaque; without the FF byte a colour would
             * draw transparent.
             */
            private int selectedColor = 0xFF488EFD;
            private int normalColor = 0xFF40465A;
            private int textSize = 14;

            public Builder setContent(String content) {
                this.content = content;
                return this;
            }

            public Builder setTextColor(int selectedColor, int normalColor) {
                this.selectedColor = selectedColor;
                this.normalColor = normalColor;
                return this;
            }

            public Builder setTextSize(int textSize) {
                this.textSize = textSize;
                return this;
            }

            public Title build() {
                return new Title(this);
            }
        }
    }
}
