// Stand-in for android.support.v7.widget.LinearLayoutManager (recyclerview-v7): rows stacked top to bottom, the one layout the stand-in RecyclerView makes.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
