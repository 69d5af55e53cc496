/*
 * Shows the user's router as one bar among neighbouring routers taken from the top and down rank
 * lists of AppState.currentRouter, with animated bars, a score axis and a way to share a
 * screenshot. onCreate builds a list of ContentValues rows, scales each score against the first
 * row, and starts a per-row Handler animation that RankAdapter draws on each redraw. Sharing
 * starts in onClick: the first press waits for AppState.shareImageSaved, then screenshots the
 * page, stacks the screenshot under a stored header image and sends the result through a chooser.
 * Later presses reuse the saved file. The sharing flag blocks repeat share presses and the back
 * key until the dialog is dismissed.
 */
package cool.pang.running_router;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import cool.dong.router.R;
import cool.pang.running_router.cloud.ResponseMsg;
import cool.pang.running_router.net.JsonCallback;
import cool.pang.running_router.net.RouterRankBean;
import cool.pang.running_router.type.AppState;
import cool.pang.running_router.util.BitmapUtil;
import cool.pang.running_router.widget.LoadingDialog;
import cool.pang.running_router.widget.RankProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements OnClickListener itself, so both header buttons are handled in onClick by view id.
 */
public class RouterCompareActivity extends Activity implements View.OnClickListener {

    /**
     * Rows of the list, from top to bottom, each with "score", "name" and "current_score". Only
     * the user's own row also has "self". onCreate rewrites "score" to the scaled bar length, and
     * the animation steps "current_score" up to it.
     */
    private java.util.List<ContentValues> rankItems;
    private BaseAdapter rankAdapter;
    private ListView rankListView;
    private TextView score2View;
    private TextView score3View;
    private TextView score4View;
    private TextView score5View;

    /**
     * Set to the first row's raw score, then rounded up to a multiple of 100 for the axis. It
     * stays -1 when there are no rows, and the rounding loop turns that into 0.
     */
    private int topScore = -1;

    private ImageView backButton;
    private ImageView shareButton;
    private MediaPlayer player;
    /**
     * True from a share press until the dialog is dismissed. While it is set, onClick ignores
     * share presses and onKeyDown ignores back.
     */
    private boolean sharing = false;
    private String imagePath;
    private LoadingDialog loadingDialog;
    private static final String SHARE_SUBJECT = "懂路由——迄今为止最专业的路由器评测APP";
    private static final String SITE_URL = "http://router.example";
    /**
     * Points at share2.jpg. onCreate deletes it, so the first share press on each visit builds a
     * fresh image and later presses reuse it.
     */
    private File shareImageFile;
    /**
     * Holds the bitmap returned by mergeBitmaps, so the worker thread can recycle it after saving.
     */
    private Bitmap mergedBitmap;
    /**
     * Created during construction on the UI thread, so shareRunnable's polling reposts run there.
     */
    private Handler handler = new Handler();

    private Runnable shareRunnable = new Runnable() {
        public void run() {
            // This polls once per second until AppState.shareImageSaved is set, then builds the share
            // image: the screenshot here on the UI thread, the rest on a worker thread.
            if (AppState.shareImageSaved) {
                // The buttons are hidden and the background is swapped for the screenshot so they
                // do not appear in it, and put back once it is taken.
                backButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                LinearLayout linearLayout = findViewById(R.id.linearlayout);
                linearLayout.setBackgroundResource(R.drawable.app_background2);
                final Bitmap bitmap = BitmapUtil.captureView(RouterCompareActivity.this, getWindow().getDecorView());
                linearLayout.setBackgroundResource(R.drawable.app_background);
                backButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The stored header image is stacked above the screenshot and written
                            // to share2.jpg. If the header file is missing, the dialog is dismissed and
                            // sharing set back to false, so share and back work again.
                            FileInputStream headerStream = new FileInputStream(Environment.getExternalStorageDirectory() + "/LuXiaoPang/share.jpg");
                            Bitmap headerBitmap = BitmapFactory.decodeStream(headerStream);
                            headerStream.close();
                            // The header goes on top and the screenshot directly below it.
                            Bitmap mergeBitmap = mergeBitmaps(headerBitmap, bitmap);
                            saveBitmap(mergeBitmap, Environment.getExternalStorageDirectory() + "/LuXiaoPang/share2.jpg");
                            headerBitmap.recycle();
                            bitmap.recycle();
                            // mergeBitmap and mergedBitmap are the same object, so this recycle
                            // comes only after saveBitmap has written the file.
                            mergedBitmap.recycle();
                            mergedBitmap = null;
                            String imagePath = Environment.getExternalStorageDirectory() + "/LuXiaoPang/share2.jpg";
                            // The dialog belongs to the UI thread, so dismissal and the sharing
                            // reset are posted there instead of being done on this worker.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                    sharing = false;

                                }
                            });
                            // The chooser opens whether or not the file was found. If share2.jpg
                            // is missing, the intent carries only the subject, with no type and no
                            // stream.
                            Intent i = new Intent(Intent.ACTION_SEND);

                            if (imagePath == null || imagePath.equals("")) {
                                i.setType("text/plain"); // 纯文本
                            } else {
                                File f = new File(imagePath);
                                if (f != null && f.exists() && f.isFile()) {
                                    i.setType("image/jpg");
                                    Uri u = Uri.fromFile(f);
                                    i.putExtra(Intent.EXTRA_STREAM, u);
                                }
                            }
                            i.putExtra(Intent.EXTRA_SUBJECT, SHARE_SUBJECT);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(Intent.createChooser(i, "分享到"));
                        } catch (IOException e) {
                            e.printStackTrace();
                            runOnUiThread(dismissRunnable);
                        }
                    }
                }).start();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };
    private Handler dismissHandler = new Handler();
    /**
     * Used by the share-failure path and by the reuse path in onClick. It closes the dialog and
     * lets share and back work again.
     */
    private Runnable dismissRunnable = new Runnable() {
        public void run() {

            loadingDialog.dismiss();
            sharing = false;
        }
    };

    /**
     * Builds the rows, starts their animations and sets the axis in one pass, so the rank lists
     * and AppState scores must already be filled when this runs.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.router_compare);
        if (player != null) {
            player.start();
        }
        shareImageFile = new File(Environment.getExternalStorageDirectory() + "/LuXiaoPang/share2.jpg");
        if (shareImageFile.exists()) {
            shareImageFile.delete();
        }
        rankListView = findViewById(R.id.rank_listview);
        score2View = findViewById(R.id.rank_score_2);
        score3View = findViewById(R.id.rank_score_3);
        score4View = findViewById(R.id.rank_score_4);
        score5View = findViewById(R.id.rank_score_5);
        // 监听
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        shareButton = findViewById(R.id.share_btn);
        shareButton.setOnClickListener(this);



        rankItems = new ArrayList<>();
        // With no current router, or with either rank list missing, rankItems stays empty. The
        // list is then blank and the axis labels come from networkScore alone.
        if (AppState.currentRouter == null || AppState.currentRouter.getTopRanksList() == null || AppState.currentRouter.getDownRanksList() == null) {

        } else {
            java.util.List<ResponseMsg.RouterScoreRank> realTopRanks = new ArrayList<>();
            java.util.List<ResponseMsg.RouterScoreRank> realDownRanks = new ArrayList<>();
            // A model whose name contains any of these three substrings is dropped from both lists
            // before the rows are counted.
            for (ResponseMsg.RouterScoreRank item : AppState.currentRouter.getTopRanksList()) {
                if (item.getModel().contains("403") || item.getModel().contains("C301") || item.getModel().contains("NEWIFI MINI")) {
                } else {
                    realTopRanks.add(item);
                }
            }
            for (ResponseMsg.RouterScoreRank item : AppState.currentRouter.getDownRanksList()) {
                if (item.getModel().contains("403") || item.getModel().contains("C301") || item.getModel().contains("NEWIFI MINI")) {
                } else {
                    realDownRanks.add(item);
                }
            }
            // The upper limit is 3 when more than three routers rank below, else 6 minus the
            // below-count. With 5 above and 1 below, all 5 show; with 5 above and 10 below, 3
            // show.
            int numTopRanks = realTopRanks.size();
            int numDownRanks = realDownRanks.size();
            int max = 0;
            if (numDownRanks > 3) {
                max = 3;
            } else {
                max = 3 - numDownRanks + 3;
            }
            if (numTopRanks > max) {
                numTopRanks = max;
            }
            // Counting i down takes the last numTopRanks entries of the top list in list order, so
            // its tail sits just above the user's row. With 5 entries and a limit of 3, indices 2,
            // 3 and 4 are used.
            for (int i = numTopRanks; i > 0; i--) {
                ResponseMsg.RouterScoreRank item = realTopRanks.get(realTopRanks.size() - i);
                ContentValues itemVal = new ContentValues();
                itemVal.put("score", item.getScore());
                String modelName;
                // A known model is replaced by its display name from modelNameMap. Otherwise each
                // vendorNameMap key found in the lowercased model adds that vendor name as a
                // prefix, so two matching keys add two prefixes.
                if (AppState.modelNameMap.containsKey(item.getModel().toLowerCase(Locale.getDefault()))) {
                    modelName = AppState.modelNameMap.get(item.getModel().toLowerCase(
                            Locale.getDefault()));
                } else {
                    modelName = item.getModel();
                    //	加上厂商名前缀

                    for (String vendorKey : AppState.vendorNameMap.keySet()) {
                        if (modelName.toLowerCase(Locale.getDefault())
                                .contains(vendorKey)) {
                            modelName = AppState.vendorNameMap.get(vendorKey)
                                    + " "
                                    + modelName;
                        }
                    }
                }
                itemVal.put("name", modelName);
                itemVal.put("current_score", 0);
                rankItems.add(itemVal);
            }
            ContentValues itemVal = new ContentValues();
            // When hardwareScore is 0, the raw total is shown. Otherwise networkScore is subtracted so this
            // bar sits on the same baseline as the axis labels below, which add networkScore back.
            itemVal.put("score", AppState.hardwareScore == 0 ? AppState.rankTotal : (AppState.rankTotal - AppState.networkScore));
            // The user's row is labelled with routerDisplayName, or routerDescription when that is
            // null or empty. An empty label later gets the adapter's fallback text.
            if (!TextUtils.isEmpty(AppState.routerDisplayName)) {
                itemVal.put("name", AppState.routerDisplayName);

            } else {
                itemVal.put("name", AppState.routerDescription);

            }
            itemVal.put("current_score", 0);
            itemVal.put("self", true);
            rankItems.add(itemVal);
            // The lower limit uses the unclamped size of the filtered top list: 4 when it has more
            // than three entries, else 7 minus its size. With 2 above and 10 below, 5 rows show
            // below, for 8 rows in all.
            max = 0;
            if (realTopRanks.size() > 3) {
                max = 4;
            } else {
                max = 3 - realTopRanks.size() + 4;
            }
            if (realDownRanks.size() > max) {
                numDownRanks = max;
            } else {
                numDownRanks = realDownRanks.size();
            }
            // The first entries of the down list are taken, in list order.
            for (int i = 0; i < numDownRanks; i++) {
                ResponseMsg.RouterScoreRank item = realDownRanks.get(i);
                ContentValues itemVal2 = new ContentValues();
                itemVal2.put("score", item.getScore());
                String modelName;
                if (AppState.modelNameMap.containsKey(item.getModel().toLowerCase(Locale.getDefault()))) {
                    modelName = AppState.modelNameMap.get(item.getModel().toLowerCase(
                            Locale.getDefault()));
                } else {
                    modelName = item.getModel();

                    //	加上厂商名前缀

                    for (String vendorKey : AppState.vendorNameMap.keySet()) {
                        if (modelName.toLowerCase(Locale.getDefault())
                                .contains(vendorKey)) {
                            modelName = AppState.vendorNameMap.get(vendorKey)
                                    + " "
                                    + modelName;
                        }
                    }
                }
                itemVal2.put("name", modelName);
                itemVal2.put("current_score", 0);
                rankItems.add(itemVal2);
            }
        }
        rankAdapter = new RankAdapter();
        rankListView.setAdapter(rankAdapter);

        // 全部归一
        if (rankItems.size() > 0) {
            topScore = rankItems.get(0).getAsInteger("score");
        }
        for (int i = 0; i < rankItems.size(); i++) {
            final ContentValues values = rankItems.get(i);
            // Each score becomes its share of the first row times 980, so the first row maps to
            // 980. With 1300 first, a 650 row becomes 490. The float is read back later as an
            // integer.
            values.put("score", (float) (rankItems.get(i)
                    .getAsInteger("score") * 1.0f / topScore * 980f));

            // Each row gets its own Handler on the UI thread. Even rows start at once and odd rows
            // 100 ms later, so neighbouring bars start staggered.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Each tick adds a tenth of the target, at least 1, clamped so it never
                    // overshoots, then redraws the list. At 20 ms per tick, a bar fills in about
                    // ten ticks.
                    int oldVal = values.getAsInteger("current_score");
                    int newVal = values.getAsInteger("score");
                    int nextVal = oldVal + Math.max(newVal / 10, 1);
                    if (nextVal > newVal) {
                        nextVal = newVal;
                    }
                    values.put("current_score", nextVal);
                    rankAdapter.notifyDataSetChanged();
                    // The check uses the value from before this tick. After the bar reaches its
                    // target, one more tick runs, redraws with the same value and stops.
                    if (oldVal < newVal) {
                        handler.postDelayed(this, 20);
                    }
                }

            }, i % 2 == 0 ? 0 : 100);

        }
        // Rounds the raw top score up to the next multiple of 100, so 1234 becomes 1300. The bars
        // were already scaled against the unrounded score.
        while (topScore % 100 != 0) {
            topScore++;
        }
        // The axis shows the top value and its quarters, with networkScore added back. Integer
        // division truncates, so 1300 gives 1300, 975, 650 and 325.
        score5View.setText(String.valueOf(topScore + AppState.networkScore));
        score4View.setText(String.valueOf((topScore + AppState.networkScore) * 3 / 4));
        score3View.setText(String.valueOf((topScore + AppState.networkScore) * 2 / 4));
        score2View.setText(String.valueOf((topScore + AppState.networkScore) * 1 / 4));
        //	排名
        RouterRankBean.getRank(AppState.identifiedModel, new JsonCallback<RouterRankBean>() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<RouterRankBean> response) {
                Log.d("getrank succsse", String.valueOf(response));

            }

        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        new Handler().postDelayed(new Runnable() {
            public void run() {

            }

        }, 3000);
    }

    /**
     * Draws each row as a RankProgressBar filled to the row's current_score. Each animation tick
     * calls notifyDataSetChanged, which rebinds every visible row.
     */
    class RankAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return valueAt(position);
        }

        @Override
        public int getCount() {
            return rankItems.size();
        }

        public ContentValues valueAt(int location) {
            return rankItems.get(location);
        }

        @Override
        public long getItemId(int position) {
            return rankItems.get(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A view is inflated only when there is no convertView to reuse.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.rank_item,
                        null);
            }
            RankProgressBar pb = convertView
                    .findViewById(R.id.router_score);
            final ContentValues values = rankItems
                    .get(position);

            String itemTitle = values.getAsString("name");
            if (TextUtils.isEmpty(itemTitle)) {
                pb.setRankName("我的路由器");
            } else {

                pb.setRankName(itemTitle);
            }
            pb.setProgress(values.getAsInteger("current_score"));
            // Only the user's row has "self". It shows the unscaled AppState.rankTotal as its
            // score label and uses a different bar image.
            if (values.getAsBoolean("self") != null) {

                pb.setScore(AppState.rankTotal);
                pb.setImageResource(R.drawable.my_rank_progress);
            }


            return convertView;

        }
    }

    /**
     * Each run sets the bar to current_score and then adds one to it, reposting every 20 ms. It
     * stops on the first tick where the value before the step is already above score.
     */
    class ProgressAnimator implements Runnable {
        private Handler handler;
        private RankProgressBar progressBar;
        private ContentValues values;

        public ProgressAnimator(Handler handler, RankProgressBar pb,
                                ContentValues values) {
            super();
            this.handler = handler;
            this.values = values;
            this.progressBar = pb;
        }

        @Override
        public void run() {
            int oldVal = values.getAsInteger("current_score");
            int newVal = values.getAsInteger("score");
            progressBar.setProgress(oldVal);
            values.put("current_score",
                    values.getAsInteger("current_score") + 1);
            if (newVal >= oldVal) {
                handler.postDelayed(this, 20);
            } else {
                handler.removeCallbacks(this);
            }
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the page end and pause calls in onPause, so MobclickAgent records time on
        // this activity under its simple class name.
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);          //统计时长
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }
    /**
     * The image is encoded as JPEG at quality 30, as its .jpg name says. Write failures are only
     * printed, leaving a partial or missing file.
     */
    private void saveBitmap(Bitmap bm, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            if (out != null) {
                bm.compress(Bitmap.CompressFormat.JPEG, 30, out);
                out.flush();
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * The result is as wide as the wider input and as tall as both together. b1 is drawn at the
     * top and b2 right under it, and any width an input lacks stays transparent in the ARGB_8888
     * canvas.
     */
    private Bitmap mergeBitmaps(Bitmap b1, Bitmap b2) {
        int width = Math.max(b1.getWidth(), b2.getWidth());
        int height = b1.getHeight() + b2.getHeight();
        mergedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mergedBitmap);
        canvas.drawBitmap(b1, 0, 0, null);
        canvas.drawBitmap(b2, 0, b1.getHeight(), null);
        return mergedBitmap;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.share_btn:
                if (!sharing) {
                    sharing = true;
                    // The file is absent on the first press after onCreate, so that press builds
                    // the image. The dialog is shown through a UI-thread post, and shareRunnable
                    // first checks one second later.
                    if (!shareImageFile.exists()) {
                        loadingDialog = LoadingDialog.create(this);
                        loadingDialog.setCancelable(false);
                        // The dialog cannot be cancelled and the search key is consumed, so it
                        // stays up until code dismisses it.
                        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                 KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                                    return true;
                                }
                                return false;
                            }
                        });
                        runOnUiThread(new Runnable() {
                            public void run() {
                                loadingDialog.show();
                            }
                        });
                        handler.postDelayed(shareRunnable, 1000);
                        break;
                    } else {
                        // A saved image already exists, so it is sent at once on a worker thread,
                        // with no new screenshot.
                        new Thread(new Runnable() {
                            public void run() {
                                String imagePath = Environment.getExternalStorageDirectory() + "/LuXiaoPang/share2.jpg";
                                Intent i = new Intent(Intent.ACTION_SEND);

                                if (imagePath == null || imagePath.equals("")) {
                                    i.setType("text/plain"); // 纯文本
                                } else {
                                    File f = new File(imagePath);
                                    if (f != null && f.exists() && f.isFile()) {
                                        i.setType("image/jpg");
                                        Uri u = Uri.fromFile(f);
                                        i.putExtra(Intent.EXTRA_STREAM, u);
                                    }
                                }
                                i.putExtra(Intent.EXTRA_SUBJECT, SHARE_SUBJECT);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(Intent.createChooser(i, "分享到"));
                                // This branch never creates or shows a dialog. dismissRunnable
                                // still calls dismiss on loadingDialog, so it relies on an earlier
                                // build in this activity having set the field.
                                dismissHandler.postDelayed(dismissRunnable, 1000);
                            }
                        }).start();
                        break;
                    }
                } else {
                    break;
                }
            default:
                break;
        }

    }

    /**
     * Back closes the page only when no share is in progress. While sharing, and for every other
     * key, this returns false without calling the superclass handler.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && !sharing) {
            finish();
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    private boolean pending = false;

}
