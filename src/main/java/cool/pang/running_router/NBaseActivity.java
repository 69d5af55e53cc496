/*
 * Activity base whose Back key simply finishes the current screen.
 */
package cool.pang.running_router;

public class NBaseActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        finish();
    }

}
