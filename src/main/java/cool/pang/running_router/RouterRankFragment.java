/*
 * Shows one of two router leaderboards in a list, fetches it over the network and can render the
 * top rows as a bitmap for sharing. The fragment argument picks the ranking. loadRank shows the
 * spinner, sends the request and hands the returned list to RankAdapter; a missing body or a
 * request error brings up the no-network panel and clears the list. A local broadcast receiver,
 * alive from onCreate to onDestroy, reloads or shows that panel as connectivity changes, but only
 * while the list is empty. Only row 0 of RankAdapter can take a special layout, and
 * RankItemViewHolder binds the same three text views for every layout.
 */
package cool.pang.running_router;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lzy.okgo.exception.HttpException;
import com.lzy.okgo.model.Response;

import cool.dong.router.R;
import cool.pang.running_router.net.RouterBean;
import cool.pang.running_router.net.RouterRankBean;
import cool.pang.running_router.net.JsonCallback;
import cool.pang.running_router.type.AppState;
import cool.pang.running_router.util.DensityUtil;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

/**
 * 路由器排行榜
 */
public class RouterRankFragment extends Fragment {

    /**
     * Values stored under the "type" argument; IndicatorAdapter in the root fragment passes page
     * positions 0 and 1, so pages and constants line up.
     */
    public static final int TYPE_RANK = 0;
    public static final int TYPE_COST_RANK = 1;

    RecyclerView rankList;
    RankAdapter adapter;
    private View noWifiLayout;
    private View loadingView;
    private BroadcastReceiver wifiReceiver;
    private int type;
    private View rootView;

    /**
     * Stores the ranking kind in the arguments, which loadRank rereads on every call; without
     * arguments type stays 0 and the plain ranking is fetched.
     */
    public static RouterRankFragment newInstance(int type) {
        RouterRankFragment rankFragment = new RouterRankFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        rankFragment.setArguments(bundle);
        return rankFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Builds the views and starts a load at once; the network check runs afterwards, so with
        // no connection the panel replaces the spinner while the request's own callback can still
        // update the screen later.
        rootView = inflater.inflate(R.layout.fragment_router_rank, container, false);
        rankList = rootView.findViewById(R.id.router_rank);
        adapter = new RankAdapter();
        rankList.setLayoutManager(new LinearLayoutManager(getContext()));
        rankList.setAdapter(adapter);
        loadingView = rootView.findViewById(R.id.loading);
        noWifiLayout = rootView.findViewById(R.id.no_wifi_layout);
        // Tapping the no-network panel is the manual retry; loadRank hides the panel itself.
        noWifiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRank();
            }
        });
        loadRank();

        if (!hasNetwork()){
            showNoWifi();
        }

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads each time the page becomes visible, but only once the views exist (noWifiLayout
        // is null before onCreateView) and while the panel is hidden; a page showing the panel
        // waits for a tap or a connectivity broadcast.
        if (isVisibleToUser && noWifiLayout != null && noWifiLayout.getVisibility() == View.GONE){
            loadRank();
        }
    }

    /**
     * Asks ConnectivityManager for the active network; having none, or one that is not connected,
     * both count as offline.
     */
    private boolean hasNetwork(){
        ConnectivityManager mgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = mgr.getActiveNetworkInfo();
        return  networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Renders up to ten rows off-screen by creating and binding fresh view holders against
     * rankList, stacks their drawing caches on a dark background, and appends a 66 dp light footer
     * with the logo centred. It reads rankList's width, so the list must already be laid out.
     */
    public Bitmap captureShareImage(){

        RecyclerView.Adapter adapter = rankList.getAdapter();
        if (adapter == null){
            return null;
        }

        // Caps the snapshot at ten rows: 25 entries give 10 and 4 entries give 4; the count
        // includes the row at position 0.
        int itemCount = 10;
        if (adapter.getItemCount() <= 10){
            itemCount = adapter.getItemCount();
        }

        // An eighth of the heap limit in KB, e.g. 262144 KB / 8 = 32768; LruCache counts entries
        // by default, so this is far above the ten bitmaps it holds and nothing is evicted.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        LruCache<String, Bitmap> bitmapLruCache = new LruCache<String, Bitmap>(cacheSize);

        int totalHeight = 0;
        for(int i = 0; i < itemCount; i++){

            RecyclerView.ViewHolder holder = adapter.createViewHolder(rankList,adapter.getItemViewType(i)); // 创建ViewHolder
            adapter.onBindViewHolder(holder, i); // 绑定数据ViewHolder

            // Measures at the list's exact width with unlimited height so each row takes its
            // natural height, then lays it out at the origin so the drawing cache has real bounds.
            holder.itemView.measure(
                    View.MeasureSpec.makeMeasureSpec(rankList.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            holder.itemView.layout (0, 0, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());

            holder.itemView.setDrawingCacheEnabled(true);
            holder.itemView.buildDrawingCache();

            Bitmap drawingCache = holder.itemView.getDrawingCache();
            if (null != drawingCache) {
                bitmapLruCache.put(String.valueOf(i), drawingCache);
            }

            // Heights add up in pixels; e.g. ten 200 px rows plus 66 dp (198 px at density 3) give
            // 2198 px.
            totalHeight += holder.itemView.getMeasuredHeight();
        }

        totalHeight += DensityUtil.dpToPx(getContext(), 66);

        // ARGB_4444 uses half the memory of ARGB_8888 at the cost of colour depth.
        Bitmap bitmap = Bitmap.createBitmap(rankList.getMeasuredWidth(),
                totalHeight, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);

        rankList.getBackground();

        canvas.drawColor(Color.parseColor("#13132E"));
        Paint paint = new Paint();
        int top = 0;
        //将每张缓存画到一张bitmap上面
        for (int i = 0; i < itemCount; i++) {
            // Rows are drawn top to bottom in index order, each offset by the heights of the rows
            // before it.
            Bitmap rowBitmap = bitmapLruCache.get(String.valueOf(i));
            canvas.drawBitmap(rowBitmap, 0f, top, paint);
            top += rowBitmap.getHeight();
        }

        Paint rectPaint = new Paint();
        rectPaint.setColor(Color.parseColor("#F3F5FA"));
        // Fills the footer band from the bottom of the last row down to totalHeight.
        canvas.drawRect(0,top, rankList.getWidth(), totalHeight, rectPaint);

        Bitmap logoBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.img_share_logo).copy(Bitmap.Config.ARGB_4444, true);
        int logoWidth = DensityUtil.dpToPx(getContext(), 66);
        int logoHeight = DensityUtil.dpToPx(getContext(), 20);
        // Centres the logo horizontally: a 1080 px width and a 198 px logo give a left edge of
        // 441. It sits 23 dp below the rows, leaving 23 dp beneath its 20 dp height inside the 66
        // dp band.
        int logoLeft = (rankList.getWidth() - logoWidth)/2;
        int logoTop =  top + DensityUtil.dpToPx(getContext(), 23);

        // Scales the whole decoded logo into the fixed 66×20 dp target, whatever its own pixel
        // size.
        Rect src = new Rect(0,0, logoBitmap.getWidth(), logoBitmap.getHeight());
        Rect target = new Rect(logoLeft, logoTop, logoLeft + logoWidth, logoTop + logoHeight);

        Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        logoPaint.setColor(Color.WHITE);
        logoPaint.setAntiAlias(true);
        canvas.drawBitmap(logoBitmap, src, target,logoPaint);

        return bitmap;
    }

    /**
     * Also clears the list, so getItemCount returns 0 and the receiver treats the page as empty.
     */
    private void showNoWifi(){
        noWifiLayout.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        adapter.setRouters(null);
    }


    /**
     * Hides the panel and shows the spinner first; the null checks allow calls before
     * onCreateView.
     */
    public void loadRank(){

        if (noWifiLayout != null){
            noWifiLayout.setVisibility(View.GONE);
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        if (getArguments() != null){
            type = getArguments().getInt("type");
        }

        // A body with a nonzero errno or no data hides the spinner but keeps the previous rows;
        // only a missing response or body falls back to the panel.
        JsonCallback<RouterRankBean> callback = new JsonCallback<RouterRankBean>() {
            @Override
            public void onSuccess(Response<RouterRankBean> response) {

                if (response != null && response.body() != null){

                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }

                    RouterRankBean rankBean = response.body();
                    if (rankBean.errno == 0 && rankBean.data != null) {
                        adapter.setRouters(rankBean.data.list);
                    }
                } else {
                    showNoWifi();
                }
            }

            @Override
            public void onError(Response<RouterRankBean> response) {
                super.onError(response);

               if (response.getException() instanceof UnknownHostException
                        || response.getException() instanceof SocketTimeoutException){
                } else if (response.getException() instanceof HttpException){
                }
                showNoWifi();
            }
        };

        // The identified model (AppState.identifiedModel) is sent only once AppState.testScore is
        // positive; otherwise an empty string is sent.
        String model = "";
        if (AppState.testScore > 0) {
            model = AppState.identifiedModel;
        }

        // Any type other than TYPE_COST_RANK fetches the plain ranking.
        if (type == TYPE_COST_RANK){
            RouterRankBean.getCostRank(model, callback);
        } else {
            RouterRankBean.getRank(model, callback);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate and unregistering in onDestroy ties the receiver to the fragment
        // rather than its views, so broadcasts may arrive while getView() is null.
        registerWifiReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterWifiReceiver();
    }

    private void registerWifiReceiver(){

        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing wifi_connect extra counts as connected. Both branches act only on an
                // empty list, so rows already shown are kept across a disconnect.
                if (intent.getBooleanExtra("wifi_connect", true)) {
                    if (getView() != null) {
                        getView().findViewById(R.id.no_wifi_layout).setVisibility(View.GONE);
                    }

                    if (adapter.getItemCount() == 0) {
                        loadRank();
                    }
                } else {
                    if (adapter.getItemCount() == 0) {
                        showNoWifi();
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(wifiReceiver, new IntentFilter("intnet_wifi_connect"));
    }

    private void unregisterWifiReceiver(){
        try{
            // Any exception from unregistering is swallowed, so onDestroy always completes.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(wifiReceiver);
        }catch (Exception e){
            // ignored
        }
    }

    /**
     * Holds the RouterBean rows; only position 0 may use the mine or empty layout, and every other
     * position uses the normal one.
     */
    public static class RankAdapter extends RecyclerView.Adapter {

        private List<RouterBean> routers;

        /**
         * View type codes returned by getItemViewType and switched on in createItemHolder.
         */
        private int TYPE_NORMAL = 1;
        private int TYPE_MINE = 2;
        private int TYPE_EMPTY = 3;

        /**
         * Badge drawables for ranks 1 to 3, indexed by rank minus one.
         */
        int[] rankIcons = {
                R.drawable.rank1,
                R.drawable.rank2,
                R.drawable.rank3,
        };

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((RankItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createItemHolder(viewGroup, viewType);
        }

        /**
         * Keeps the caller's list itself, not a copy. When the first entry is not the user's own
         * device, it inserts new RouterBean(true) at the front, so the list grows by one and the
         * caller sees the change. Null or empty lists are stored as given.
         */
        public void setRouters(List<RouterBean> routers) {
            this.routers = routers;

            if (this.routers != null && this.routers.size() > 0 && !this.routers.get(0).isMineDevice()){
                this.routers.add(0, new RouterBean(true));
            }
            notifyDataSetChanged();
        }

        /**
         * Any type other than TYPE_MINE and TYPE_NORMAL, which here means TYPE_EMPTY, gets the top
         * layout.
         */
        public RankItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View view;
            RankItemViewHolder holder;
            if (viewType == TYPE_MINE){

                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.router_rank_item_mine, parent, false);
                holder = new RankItemViewHolder(view);
                return holder;
            }else if (viewType == TYPE_NORMAL){

                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.router_rank_item, parent, false);
                holder = new RankItemViewHolder(view);
                return holder;
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.router_rank_item_top, parent, false);
                holder = new RankItemViewHolder(view);
                return holder;
            }
        }

        public void bindItem(RankItemViewHolder holder, int position) {

            // Empty rows keep whatever their layout shows.
            if (getItemViewType(position) == TYPE_EMPTY){
                return;
            }

            if (holder == null) {
                return;
            }

            RouterBean bean = routers.get(position);

            // Ranks 1 to 3 show a badge with no text (rank 2 uses rankIcons[1]). Higher ranks
            // clear the background and are padded to two digits: 7 becomes "07" and 12 stays "12".
            if (bean.rank <= 3){
                holder.rankView.setBackgroundResource(rankIcons[bean.rank - 1]);
                holder.rankView.setText("");
            } else {
                holder.rankView.setBackground(null);
                if (bean.rank < 10){
                    holder.rankView.setText("0" + bean.rank);
                } else {
                    holder.rankView.setText(bean.rank + "");
                }
            }

            // Position 0 keeps the colours of its own layout. Every later row sets both colours,
            // so a recycled holder never keeps the highlight of the user's device.
            if (position > 0) {
                if (bean.isMineDevice()) {
                    holder.nameView.setTextColor(Color.parseColor("#488EFD"));
                    holder.scoreView.setTextColor(Color.parseColor("#488EFD"));
                } else {
                    holder.nameView.setTextColor(Color.parseColor("#4F566D"));
                    holder.scoreView.setTextColor(Color.parseColor("#17143C"));
                }
            }

            holder.scoreView.setText(bean.score + "分");
            holder.nameView.setText(bean.model);
        }

        @Override
        public int getItemViewType(int position) {
            // RecyclerView and captureShareImage only ask for positions below getItemCount, so
            // routers.get(0) exists here.
            if (position == 0){
                if (routers.get(0).isMineDevice()) {
                    return TYPE_MINE;
                } else {
                    if (routers.get(0).isEmpty){
                        return TYPE_EMPTY;
                    } else {
                        return TYPE_NORMAL;
                    }
                }
            }

            return TYPE_NORMAL;
        }

        @Override
        public int getItemCount() {
            return routers != null ? routers.size() : 0;
        }
    }

    /**
     * Looks up the same three ids in every row layout; bindItem relies on them for every row
     * except the empty one.
     */
    public static class RankItemViewHolder extends RecyclerView.ViewHolder {

        TextView rankView;

        TextView nameView;

        TextView scoreView;

        public RankItemViewHolder(View itemView) {
            super(itemView);
            rankView = itemView.findViewById(R.id.rank);
            nameView = itemView.findViewById(R.id.router_name);
            scoreView = itemView.findViewById(R.id.score);
        }
    }
}
