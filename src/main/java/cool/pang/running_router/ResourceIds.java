/*
 * Exposes the generated R.styleable arrays of the RankProgress, MemoryBar and RoundAngleImageView
 * views as constants of a nested Styleable class.
 */
package cool.pang.running_router;

import cool.dong.router.R;

/**
 * 自定义控件的属性数组（res/values/attrs.xml），下标顺序即控件读取的顺序。
 */
public class ResourceIds {

    public static class Styleable {
        public static final int[] RankProgress = R.styleable.RankProgress;
        public static final int[] MemoryBar = R.styleable.MemoryBar;
        public static final int[] RoundAngleImageView = R.styleable.RoundAngleImageView;
    }
}
