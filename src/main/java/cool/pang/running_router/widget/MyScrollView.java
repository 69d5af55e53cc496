/*
 * A ScrollView that reports its vertical scroll offset to one listener, both during touch and
 * after release. Each touch event reports the current offset. On finger up, a handler checks the
 * offset every 50 ms and reports each reading, posting again only while the offset keeps changing.
 * This makes the last report the resting position after a fling.
 */
package cool.pang.running_router.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView{  
     private OnScrollListener listener;  
    private int lastScrollY;
  
    public MyScrollView(Context context) {  
         this(context, null);  
     }  
  
     public MyScrollView(Context context, AttributeSet attrs) {  
         this(context, attrs, 0);  
     }  
  
    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollListener(OnScrollListener listener) {  
         this.listener = listener;  
     }  
  
     public interface OnScrollListener {  
         void onScroll(int scrollY);
     }  
  
    // 滚动停止前每50ms检查一次位置：间隔长于一帧，惯性滚动时两次检查之间至少画过一帧
    private Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler runs on the looper of the thread that built the view. Once
            // two readings match, no further check is posted, but this final offset is still
            // reported, so the listener gets the resting value once more.
            int scrollY = getScrollY();
            if (lastScrollY != scrollY) {  
                lastScrollY = scrollY;  
                scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(), 50);
            }
            if (listener != null) {
                listener.onScroll(scrollY);
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (listener != null) {  
            lastScrollY = this.getScrollY();  
            listener.onScroll(lastScrollY);  
        }  
        switch(ev.getAction()){
            case MotionEvent.ACTION_UP:
                scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(), 50);
            break;
        }
        return super.onTouchEvent(ev);  
    }
}
