/*
 * Runs the launch screen: after the user answers the data-collection authorization prompt, it
 * waits for the ad configuration, asks for ad-related runtime permissions and shows a splash ad
 * before moving on to PlayActivity. One main-thread Handler drives four timeout runnables, and
 * every path (config timeout, no ad, ad closed, ad error, permission outcome) ends in skipToNext.
 * skipToNext holds back while an ad click is pending or while the sound engine, started on a
 * background executor at first launch, is still loading. When opened with
 * ACTION_RESUME_SPLASH_SHOW, it uses the "splash2" strategy, skips engine loading and finishes
 * without starting PlayActivity.
 */
package com.lordavia.djmixer.activity;

import a.a.e.g;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.SplashAd;
import com.lordavia.ad.SplashAdFactory;
import com.lordavia.ad.entity.BaseAd;
import com.lordavia.ad.entity.ClickableAd;
import com.lordavia.ad.entity.InteractiveAd;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.core.AdBaseApplication;
import com.lordavia.core.component.PermissionCallback;
import com.lordavia.core.config.CoreConfig;
import com.lordavia.core.util.PermissionUtils;
import com.lordavia.djmixer.AppConstants;
import com.lordavia.djmixer.R;
import com.lordavia.djmixer.application.MyApp;
import com.lordavia.djmixer.encode.SoundPadManager;
import com.lordavia.minionscore.utils.LogUtils;
import com.lordavia.userdatacollection.core.UserDataCollector;
import com.lordavia.userdatacollection.core.impl.DefaultUserDataCollector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SplashActivity extends BaseActivity implements PermissionCallback {
    public static final String ACTION_RESUME_SPLASH_SHOW="MVT_ACTION_RESUME_SPLASH_SHOW";
    private static final int PERMISSION_REQUEST_CODE = 1024;
    private static final String TAG = "SplashActivity";
    /**
     * Created during construction on the main thread, so every posted runnable and ad callback it
     * runs executes on the UI thread.
     */
    private Handler handler=new Handler();
    /**
     * Set once PlayActivity has been started, so later timeouts or callbacks reaching skipToNext
     * do not start it a second time.
     */
    private boolean playStarted=false;
    /**
     * Cleared when the launching intent carries ACTION_RESUME_SPLASH_SHOW; it then selects the
     * second ad strategy and keeps skipToNext from starting PlayActivity.
     */
    private boolean isFirstStart=true;
    private View loadingView;
    private WeakReference<ViewGroup> splashAdContainer;
    private SplashAd splashAd;
    private BroadcastReceiver configReceiver;
    /**
     * True after an ad click or after an error from one platform; while set, skipToNext returns
     * early until onResume or resumeAfterAdRunnable clears it.
     */
    private boolean waitingForAdClose;
    private int splashBackgroundColor=0;
    /**
     * Written by the executor worker and read on the main thread, hence volatile; non-null means
     * the sound engine is still loading.
     */
    private volatile Thread initEngineThread;
    private static final int INIT_ENGINE_WAIT_MS=3000;
    private static final int CONFIG_TIMEOUT_MS=2000;//配置超时时长
    private static final int AD_SHOW_TIMEOUT_MS=5000;//等待广告出现超时时长
    private UserDataCollector userDataCollector = new DefaultUserDataCollector();

    //初始化引擎等待超时
    private Runnable engineWaitRunnable=new Runnable() {
        @Override
        public void run() {
            // Gives up on the engine after INIT_ENGINE_WAIT_MS: clearing the field lets the
            // following skipToNext call get past its engine check and finish.
            if(initEngineThread!=null) {
                initEngineThread.interrupt();
                initEngineThread = null;
            }
            skipToNext();
        }
    };

    //配置超时
    private Runnable adConfigTimeoutRunnable=new Runnable() {
        @Override
        public void run() {
            LogUtils.debug("adConfigTimeoutChecker this:"+String.valueOf(this));
            skipToNext();
        }
    };

    //等待广告显示超时
    private Runnable adShowTimeoutRunnable=new Runnable() {
        @Override
        public void run() {
            // Leaves only if an ad object exists but has not become visible within
            // AD_SHOW_TIMEOUT_MS; an ad that is already shown is left to its own close callback.
            if(splashAd!=null&&splashAd.getAd()!=null&&(!splashAd.getAd().isShown())){
                cancelConfigTimeout();
                skipToNext();
            }
        }
    };

    /**
     * Posted 1000 ms after a click. onPause removes it, so it only fires when the click did not
     * take the user away from this screen.
     */
    private Runnable resumeAfterAdRunnable=new Runnable() {
        @Override
        public void run() {
            if(waitingForAdClose){
                waitingForAdClose=false;
                skipToNext();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        //标识已启动过
        if(!getAppPreferences().getBoolean(AppConstants.PREF_LAUNCHED,false)&&MyApp.isNotGoogleChannel()){
            SharedPreferences.Editor editor = getAppPreferences().edit();
            editor.putBoolean(AppConstants.PREF_LAUNCHED,true);
            editor.apply();
        }
        loadingView=findViewById(R.id.loading_ll);
        splashAdContainer=new WeakReference<ViewGroup>(findViewById(R.id.ad_splash_container));
        Intent intent=getIntent();
        if(intent!=null){
            String action=intent.getAction();
            if(ACTION_RESUME_SPLASH_SHOW.equals(action)){
                isFirstStart=false;
            }
        }

        //收集用户数据
        userDataCollector.requestAuthorization(this,true).j(new g<Boolean>() {
            @Override
            public void a(Boolean agree) throws Exception {
                if (agree) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            waitForAdConfig();
                        }
                    }, 300);
                } else {
                    finish();
                }
            }
        });

        // The engine loads only on a normal launch, in parallel with the authorization prompt and
        // the ad flow.
        if(isFirstStart){
            initEngine();
        }
    }

    /**
     * Continues at once if the configuration is already loaded; otherwise it waits for the
     * configuration-loaded broadcast, limited by a 2000 ms timeout that ends in skipToNext.
     */
    private void waitForAdConfig() {
        // 获取广告配置
        if(AdManager.getInstance().isConfigLoaded()){//已获取到广告配置,进行下一步操作
            checkPermissionsAndShowAd();
        }else{
            //广告配置监听,超时
            if(configReceiver==null){
                // The receiver handles one broadcast only: it unregisters itself and nulls the
                // field so onDestroy does not unregister it again, then cancels the timeout before
                // going on.
                configReceiver=new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        unregisterReceiver(configReceiver);
                        configReceiver=null;
                        cancelConfigTimeout();
                        checkPermissionsAndShowAd();
                    }
                };
            }
            registerReceiver(configReceiver,new IntentFilter("com.lordavia.ad.action.configuration.load"));
            startConfigTimeout(CONFIG_TIMEOUT_MS);
        }
    }

    /**
     * 检查权限及显示开屏广告
     */
    private void checkPermissionsAndShowAd() {
        // Below API 23, permissions are granted at install time, so the ad is fetched directly.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(!CoreConfig.getInstance().isPermissionExempt()){
                requestMissingPermissions();
            }else{
                if(CoreConfig.getInstance().isPermissionExempt()) {
                    fetchSplashAd();
                }
            }
        }else{
            fetchSplashAd();
        }
    }

    /**
     * 获取开屏广告并进行显示
     */
    private void fetchSplashAd() {
        // Read here so onAdShown can later set the container background to this color.
        splashBackgroundColor=ContextCompat.getColor(this, R.color.ad_background);

        AdStrategy strategy;
        //获取广告策略
        //只有第一次启动时才在此页面显示策略1
        if(!isFirstStart){
            strategy=AdManager.getInstance().getStrategy("splash2");
        }else{
            strategy=AdManager.getInstance().getStrategy("splash");
        }

        // Missing strategy, onNoAd and a strategy that is not to be shown all follow the same
        // route: start the config timeout, which calls skipToNext after 2000 ms.
        if(strategy==null){
            startConfigTimeout(CONFIG_TIMEOUT_MS);
            return;
        }
        //判断开屏广告策略是否显示
        if(strategy.isShow()){
            LogUtils.debug("fetchSplashAD this:"+this+"m,SplashAdContainer:"+splashAdContainer+" ,mSplashAdContainer.get()"+String.valueOf(splashAdContainer.get()));
            // The container is held weakly; if the view is gone, no ad is created and no timeout
            // is started from here.
            if(splashAdContainer!=null&&splashAdContainer.get()!=null) {
                splashAd = SplashAdFactory.create(strategy);
                //设置界面广告状态回调
                splashAd.setCallback(new SplashAd.Callback(){

                    @Override
                    public void onNoAd() {
                        startConfigTimeout(CONFIG_TIMEOUT_MS);
                    }

                    @Override
                    public void onAdLoaded(BaseAd adObject) {
                        // Every ClickableAd gets its click type set before display.
                        if (adObject instanceof ClickableAd) {
                            ((ClickableAd) adObject).setClickType(1);
                        }
                        if ((adObject instanceof InteractiveAd)) {
                            final InteractiveAd nativeAd=  ((InteractiveAd)adObject);
                            // A listener is attached only if the ad has none yet, so a listener
                            // already present is kept.
                            if(nativeAd.getAdListener()==null){
                                //设置广告回调
                                nativeAd.setAdListener(new InteractiveAd.AdListener() {
                                    @Override
                                    public void onAdClosed() { //广告退出

                                        cancelAdShowTimeout();
                                        // For this one platform, closing does not continue to the
                                        // next screen; on a resume launch it only sets
                                        // PlayActivity.exitRequested, which the next skipToNext
                                        // resets to false.
                                        if(nativeAd.getPlatform().equals("vlion")){//vlion广告退出
                                            if(!isFirstStart)  PlayActivity.exitRequested = true;
                                        }else {
                                            skipToNext();
                                        }
                                    }

                                    @Override
                                    public void onAdClicked() {//广告点击

                                        // Blocks skipToNext while the click may open another
                                        // screen; onResume or the 1000 ms runnable clears the flag
                                        // and continues.
                                        waitingForAdClose = true;
                                        handler.postDelayed(resumeAfterAdRunnable, 1000);
                                        if(nativeAd.getPlatform().equals("tuia")){
                                            String url    = nativeAd.getClickUrl();
                                            AdManager.getInstance().getPlatform("tuia").handleClick(SplashActivity.this, url);
                                        }
                                    }

                                    @Override
                                    public void onAdError(String s) {//广告加载失败
                                        Log.e(TAG,s);
                                        cancelAdShowTimeout();
                                        loadingView.setVisibility(View.GONE);
                                        // Errors from other platforms move on at once. For this
                                        // platform, a resume launch waits as after a click, and a
                                        // first launch does nothing more here.
                                        if(!nativeAd.getPlatform().equals("vlion")){//非vlion广告跳转至主页
                                            skipToNext();
                                        }else{//vlion广告进行等待关闭跳转至主页
                                            if(!isFirstStart) {
                                                waitingForAdClose = true;
                                                handler.postDelayed(resumeAfterAdRunnable, 1000);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onAdShown() {//广告显示
                                        cancelAdShowTimeout();
                                        loadingView.setVisibility(View.GONE);
                                        // The background is changed only when the named platform
                                        // is enabled, and only if the container still exists.
                                        if (AdManager.getInstance().isPlatformEnabled("facebook")) {
                                            if (splashAdContainer != null && splashAdContainer.get() != null)
                                                splashAdContainer.get().setBackgroundColor(splashBackgroundColor);
                                        }
                                    }

                                    @Override
                                    public void onAdSkipped() {//广告跳过

                                    }
                                });
                            }
                        }
                        // Runs for every loaded ad, including ones without a listener; it replaces
                        // the config timeout with the 5000 ms show timeout.
                        startAdShowTimeout();//设置广告显示超时
                    }
                });

                splashAd.setTargetActivity(PlayActivity.class);     //设置广告结束后需要跳转的页面
                // With this platform enabled, the ad gets the container's parent instead of the
                // container itself.
                if(AdManager.getInstance().isPlatformEnabled("tt")){           //针对头条广告需要特殊处理
                    ViewGroup parent = (ViewGroup) splashAdContainer.get().getParent();
                    splashAd.show(parent);
                }else{                              //正常设置广告容器
                    splashAd.show(splashAdContainer.get());
                }
            }
        }else{//如果当前不开屏广告策略则直接跳转至主页
            startConfigTimeout(CONFIG_TIMEOUT_MS);
        }
    }

    /**
     * 跳转至下一个页面
     */
    private void skipToNext() {
        LogUtils.debug("skipToNext this:"+this);
        // Many paths reach here, so repeated calls are ignored once PlayActivity has started or
        // while a click is pending.
        if(playStarted||waitingForAdClose) return;
        PlayActivity.exitRequested=false;
        LogUtils.debug("mInitEngineThread:" +initEngineThread);
        // While the engine thread is set, the decision is retried from engineWaitRunnable after
        // INIT_ENGINE_WAIT_MS. On a resume launch, no activity is started and this screen just
        // finishes.
        if(initEngineThread==null){
            if(isFirstStart) {
                playStarted=true;
                Intent intent = new Intent(this, PlayActivity.class);
                startActivity(intent);
            }
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();//结束当前页面
        }else{
            handler.postDelayed(engineWaitRunnable,INIT_ENGINE_WAIT_MS);
        }
    }

    /**
     * 取消配置加载超时
     */
    private void cancelConfigTimeout() {
        handler.removeCallbacks(adConfigTimeoutRunnable);
    }

    /**
     * 取消广告显示超时
     */
    private void cancelAdShowTimeout() {
        handler.removeCallbacks(adShowTimeoutRunnable);
    }

    /**
     * 配置超时
     */
    private void startConfigTimeout(long timeout) {
        //加入超时处理,超时后不再等待
        cancelConfigTimeout();
        handler.postDelayed(adConfigTimeoutRunnable,timeout);
    }

    /**
     * 广告显示超时
     */
    private void startAdShowTimeout() {
        //取消配置超时处理
        cancelConfigTimeout();

        //加入超时处理,超时后不再等待
        cancelAdShowTimeout();
        handler.postDelayed(adShowTimeoutRunnable,AD_SHOW_TIMEOUT_MS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tells the application the splash screen is visible, but only when the application class
        // is an AdBaseApplication.
        if(getApplication() instanceof AdBaseApplication) {
            ((AdBaseApplication) getApplication()).onSplashStarted();
        }
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        super.onProvideKeyboardShortcuts(data, menu, deviceId);
    }

    @Override
    protected void onPause() {
        if(splashAd!=null){
            splashAd.onPause();
        }
        // Keeps the 1000 ms fallback from firing while the user is in whatever the ad click
        // opened; onResume handles the return instead.
        if(waitingForAdClose){
            handler.removeCallbacks(resumeAfterAdRunnable);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from a clicked ad ends the wait and continues to the next screen.
        if(waitingForAdClose){
            waitingForAdClose=false;
            skipToNext();
        }
        if(splashAd!=null){
            splashAd.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        if(splashAd!=null){
            splashAd.destroy();
        }
        // Non-null only if the config broadcast never came, because the receiver nulls the field
        // after unregistering itself.
        if(configReceiver!=null){
            unregisterReceiver(configReceiver);
        }
        // Removes every pending runnable so no timeout calls skipToNext or startActivity on a
        // destroyed activity.
        handler.removeCallbacks(adConfigTimeoutRunnable);
        handler.removeCallbacks(adShowTimeoutRunnable);
        handler.removeCallbacks(engineWaitRunnable);
        handler.removeCallbacks(resumeAfterAdRunnable);
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes every back key event, both down and up, so the splash flow cannot be left with
        // back.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Disable back button in splash screen
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestMissingPermissions() {
        // Only permissions not granted yet are requested. If all are held, the request is skipped
        // and the ad is fetched directly.
        List<String> requiredPermissions = getRequiredPermissions();
        List<String> missedPermissions = new ArrayList<>();
        for (String permission : requiredPermissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missedPermissions.add(permission);
            }
        }
        if (missedPermissions.size() == 0) {
            fetchSplashAd();
        } else {
            String[] array = new String[missedPermissions.size()];
            missedPermissions.toArray(array);
            requestPermissions(array, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onPermissionDenied() {
        showPermissionDialog();
    }

    @Override
    public void onPermissionDeniedForever() {
        showPermissionDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // All ad permissions granted leads to the ad. Any ad permission still missing, whether
            // denied forever or only denied, shows the settings dialog. The last branch continues
            // without the ad.
            if (allPermissionsGranted(permissions, grantResults)) {//获取到广告权限
                fetchSplashAd();
            } else if (hasPermanentlyDeniedPermission()) {//权限被永久拒绝
                showPermissionDialog();
            } else if(hasDeniedPermission()){  //有权限需要再次获取
                showPermissionDialog();
            }else{//广告相关权限已不再获取
                skipToNext();
            }
        }
    }

    private boolean allPermissionsGranted(String[] permissions, int[] grantResults) {
        if (permissions == null || grantResults == null || permissions.length != grantResults.length) {
            Log.e("SplashActivity", "check permissions granted error: wrong params");
            return true;
        }
        List<String> requiredPermissions=buildAdPermissionList();
        // Maps each permission in the result to its grant code, so the required list can be
        // checked in any order.
        HashMap<String, Integer> map = new HashMap<>(permissions.length);
        for (int i = 0; i < permissions.length; i++) {
            map.put(permissions[i], grantResults[i]);
        }
        for (String permission : requiredPermissions) { // 仅检查广告相关权限
            Integer res = map.get(permission);
            // A required permission absent from this result does not count as denied; only an
            // explicit PERMISSION_DENIED fails the check.
            if (res != null && PackageManager.PERMISSION_DENIED == res) {
                return false;
            }
        }
        return true;
    }

    private List<String> getRequiredPermissions() {
        // 整合所有需要的权限
        List<String> adPermission = buildAdPermissionList();
        List<String> extraPermission = getExtraPermissions();
        // Merges the ad list and the extra list in that order, dropping duplicates with contains;
        // the extra list is currently empty.
        List<String> list = new ArrayList<>(adPermission.size() + extraPermission.size());
        if (adPermission.size() > 0) {
            for (String s : adPermission) {
                if (!list.contains(s)) list.add(s);
            }
        }
        if (extraPermission.size() > 0) {
            for (String s : extraPermission) {
                if (!list.contains(s)) list.add(s);
            }
        }
        return list;
    }

    private List<String> buildAdPermissionList() {
        List<String> list = new ArrayList<>();
        // The phone-state and storage permissions are added only when CoreConfig does not mark
        // permissions as exempt.
        if(!CoreConfig.getInstance().isPermissionExempt()) {
            list.addAll(Arrays.asList(
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ));
        }
        //当前附加的广告查询所需要的权限
        if(AdManager.getInstance().isPlatformEnabled("gdt")){
            list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }else if(AdManager.getInstance().isPlatformEnabled("oppo")) {
            list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }else if(AdManager.getInstance().isPlatformEnabled("vlion")) {//vlion广告需要位置权限
            list.add(Manifest.permission.ACCESS_FINE_LOCATION);
            list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        return list;
    }


    private List<String> getExtraPermissions() {
        // 添加主程序其他三方所需要的权限
        List<String> extra = new ArrayList<>();
        return extra;
    }

    /**
     * After a request, a permission that is not granted and needs no rationale counts as denied
     * forever; one such permission is enough for true.
     */
    private boolean hasPermanentlyDeniedPermission() {
        for (String permission : buildAdPermissionList()) {
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (!rationale && !PermissionUtils.isGranted(this, permission)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasDeniedPermission() {
        // True as soon as any ad-related permission is not granted, whatever the rationale state.
        for (String permission : buildAdPermissionList()) {
            boolean granted = PermissionUtils.isGranted(this, permission);
            if (!granted) {
                return true;
            }
        }
        return false;
    }

    /**
     * The dialog cannot be dismissed: OK opens this app's system settings page and finishes the
     * splash screen, while Cancel goes on to fetch the ad without the permissions.
     */
    void showPermissionDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.request_permissions)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);
                        startActivity(intent);
                        SplashActivity.this.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fetchSplashAd();
                    }
                })
                .show();
    }

    /**
     * Runs on the application executor. The worker stores itself in initEngineThread so skipToNext
     * waits, and onAllLoaded clears it to show loading has finished.
     */
    private void initEngine() {
        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The field is set only when the task starts running. If skipToNext runs before
                // that, it sees null and continues without waiting.
                initEngineThread=Thread.currentThread();
                SoundPadManager.getInstance().init(SplashActivity.this, new SoundPadManager.LoadListener() {
                    //完成加载
                    @Override
                    public void onAllLoaded() {
                        LogUtils.debug("onCompleted");
                        initEngineThread=null;
                    }

                    @Override
                    public void onPadLoaded(int progress) {

                    }
                });
            }
        });
    }

}
