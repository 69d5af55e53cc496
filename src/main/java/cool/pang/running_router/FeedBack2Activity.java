/*
 * Lets the user write feedback, optionally attach one picture from the camera or gallery, and post
 * both to the server. Clicks are routed through onClick. The picture path arrives later through
 * onPhotoPicked, which fills picFile and the preview, and the delete button clears both. After a
 * successful post the activity broadcasts FINISH_FEEDBACK_ACTION, which SelectRouterTypeActivity
 * listens for so that it closes itself, and then this screen finishes.
 */
package cool.pang.running_router;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lzy.okgo.model.Response;

import cool.dong.router.R;
import cool.pang.running_router.net.ApiConfig;
import cool.pang.running_router.net.BaseNetBean;
import cool.pang.running_router.net.JsonCallback;
import cool.pang.running_router.utl.ImageViewHandle;
import cool.pang.running_router.util.StatusBarUtils;
import cool.pang.running_router.view.PicPickDialog;
import cool.pang.running_router.widget.LoadingDialog;

import java.io.File;

public class FeedBack2Activity extends AppCompatActivity implements View.OnClickListener, ImageViewHandle.PhotoCallback {

  private EditText contentEdit;
  private ImageView picView, picDeleteView;
  private View submitView;
  /**
   * Holds the single attached picture, and null means there is none. onPhotoPicked sets it, the
   * delete button clears it, and submit reads it.
   */
  private File picFile;

  /**
   * Launches this screen from any Context; SelectRouterTypeActivity calls it from its feedback
   * button.
   */
  public static void start(Context context) {
    Intent intent = new Intent(context, FeedBack2Activity.class);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_feedback2);
    initViews();
    initStatusBar();
  }

  private void initViews() {
    contentEdit = findViewById(R.id.edit);
    picView = findViewById(R.id.image);
    picDeleteView = findViewById(R.id.image_del);
    submitView = findViewById(R.id.feed_back);

    findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FeedBack2Activity.this.finish();
      }
    });
    findViewById(R.id.add_pic).setOnClickListener(this);
    findViewById(R.id.model).setOnClickListener(this);
    picDeleteView.setOnClickListener(this);
    submitView.setOnClickListener(this);
  }

  public void initStatusBar() {

    StatusBarUtils.setStatusBarColor(this, Color.parseColor("#F3F5FA"), 0, true);

    // Keep the content below the tinted status bar
    ViewGroup mContentView = findViewById(android.R.id.content);
    View mChildView = mContentView.getChildAt(0);
    // setFitsSystemWindows exists from API 14 on, and the null check covers a content view that
    // has no child.
    if (mChildView != null && Build.VERSION.SDK_INT >= 14) {
      mChildView.setFitsSystemWindows(true);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.add_pic:
        showPicPickDialog();
        break;
      case R.id.model:
        // Type 0 matches neither the camera branch nor the gallery branch in showPickDialog, so
        // confirming this dialog only dismisses it.
        showPickDialog(0);
        break;
      case R.id.image_del:
        // The view and picFile are cleared, so a later submit sends no picture.
        picFile = null;
        picView.setImageDrawable(null);
        picView.setVisibility(View.GONE);
        picDeleteView.setVisibility(View.GONE);
        break;
      case R.id.feed_back:
        // Submission is blocked only when the trimmed text is empty and no picture is attached.
        // Whitespace-only text with a picture passes, and the untrimmed text is what gets sent.
        if (TextUtils.isEmpty(contentEdit.getText().toString().trim())
            && picFile == null) {
          Toast.makeText(this, "反馈内容不能为空", Toast.LENGTH_SHORT).show();
          return;
        }
        final LoadingDialog loadingDialog = LoadingDialog.create(this);
        // Not cancelable, so the user cannot dismiss it and submit again while the request runs;
        // both callbacks dismiss it before finishing.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        ApiConfig.postFeedback(contentEdit.getText().toString(), picFile, new JsonCallback<BaseNetBean>() {
          @Override
          public void onSuccess(Response<BaseNetBean> response) {
            loadingDialog.dismiss();
            // errno 0 counts as success, and any other value shows the server's msg instead; the
            // screen closes in either case.
            if (response.body().errno == 0) {
              Toast.makeText(FeedBack2Activity.this, "上传成功", Toast.LENGTH_SHORT).show();
              // The selection screen's receiver finishes on this action, so a successful post
              // closes that screen as well.
              sendBroadcast(new Intent(SelectRouterTypeActivity.FINISH_FEEDBACK_ACTION));
            } else {
              Toast.makeText(FeedBack2Activity.this, response.body().msg, Toast.LENGTH_SHORT).show();
            }
            finish();
          }

          @Override
          public void onError(Response<BaseNetBean> response) {
            // Keeps JsonCallback's own error handling before dismissing the dialog, showing the
            // failure toast and closing.
            super.onError(response);
            loadingDialog.dismiss();
            Toast.makeText(FeedBack2Activity.this, "上传失败，请稍后重试", Toast.LENGTH_SHORT).show();
            finish();
          }
        });
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Offers the camera or the gallery, and each choice goes through the confirm step in
   * showPickDialog before ImageViewHandle is started.
   */
  private void showPicPickDialog() {
    final PicPickDialog picPickDialog = new PicPickDialog(this);
    picPickDialog.setOnItemClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        switch (v.getId()) {
          case R.id.take_pic:
            showPickDialog(1);
            break;
          case R.id.image_select:
            showPickDialog(2);
            break;
        }
        picPickDialog.dismiss();
      }
    });
    picPickDialog.show();
  }

  /**
   * Type 1 starts the camera and type 2 the gallery, while any other value starts nothing. This
   * activity is passed as the PhotoCallback, so the chosen image comes back through onPhotoPicked.
   */
  private void showPickDialog(final int type) {
    final Dialog dialog = new Dialog(this, R.style.CustomDialog);
    dialog.setContentView(R.layout.dialog_take_pic);
    dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (type == 1) {
          ImageViewHandle.start(FeedBack2Activity.this, ImageViewHandle.MODE_CAMERA, false, FeedBack2Activity.this);
        } else if (type == 2) {
          ImageViewHandle.start(FeedBack2Activity.this, ImageViewHandle.MODE_GALLERY, false, FeedBack2Activity.this);
        }
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  @Override
  public void onPhotoPicked(String path) {
    Log.d("lrf", "onChoosePicResult path=" + path);
    picFile = new File(path);
    picDeleteView.setVisibility(View.VISIBLE);
    picView.setVisibility(View.VISIBLE);
    picView.setImageURI(Uri.parse(path));
  }

}
