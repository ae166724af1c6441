/*
 * Runs the launcher's main screen: it fills a ViewPager with pages built from menu data fetched
 * over the network, or from a bundled layout when offline. onCreate picks the layout, creates the
 * ApiRequest and calls initMainViews, which wires the views and posts the first connectivity check
 * two seconds later. Once the host answers, a chain of requests follows, each started from
 * onDataLoaded: TvRegistration, then GetAreaList, then GetWeather, then ads, update checks, the
 * app black/white list and menu "0". The GetMenu result is stored in the shared MemoryStore and
 * read back by showOnlineContent. Failures fall back to showOfflineContent or restart the chain,
 * and dataState stops either build from repeating while its mode is already showing.
 */
package com.zalveno.qdguanghan.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalveno.appbase.app.AppManager;
import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.AppPageEx;
import com.zalveno.qdguanghan.page.BaseCellPage;
import com.zalveno.qdguanghan.page.Page;
import com.zalveno.qdguanghan.page.PageFactory;
import com.zalveno.qdguanghan.page.PageIndicator;
import com.zalveno.qdguanghan.page.UserAppPage;
import com.zalveno.qdguanghan.ui.AnimAppManager;
import com.zalveno.qdguanghan.ui.AnimFocusLinearLayout;
import com.zalveno.qdguanghan.ui.AnimLocationWeather;
import com.zalveno.qdguanghan.ui.AnimNetSettings;
import com.zalveno.tvui.widget.HighlightMaskView;
import com.zalveno.utils.OfflineHelper;

import app.ui.popup.AdDialog;
import common.app.stat.StatAgent;
import common.app.util.ContactTask;
import common.app.util.DateTimeHelper;
import app.config.AppConfig;
import app.data.MemoryStore;
import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import app.core.framework.db.ContentTable;
import core.base.app.lifecycle.ActivityLifecycleListener;
import base.app.api.protocol.common.model.AdProvider;
import app.store.core.net.api.response.AppBlackWhiteListResult;
import lib.base.data.request.market.app.BatchCheckUpdateResult;
import sdk.common.net.protocol.api.model.CategoryModel;
import app.api.request.GetAds;
import app.api.request.GetAppBlackWhiteList;
import core.base.net.protocol.launcher.request.GetAreaList;
import core.base.net.protocol.launcher.request.GetBatchCheckUpdate;
import app.api.request.GetMenu;
import core.base.net.protocol.launcher.request.GetWeather;
import app.api.request.TvRegistration;
import core.base.net.protocol.upgrade.request.UpdateConfig;
import core.base.net.protocol.upgrade.request.UpdateRequest;
import core.base.net.update.UpdateChecker;
import core.base.net.update.UpdateInfo;
import core.base.net.util.InstallRecord;
import common.util.network.NetworkUtil;
import app.dialog.CustomDialog;
import core.base.ui.util.DisplayUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends BaseActivity
  implements ViewPager.OnPageChangeListener, AppInstallCallback
{

  /** Install state */
  private static boolean firstRun = false;
  /**
   * checkInstallOnce sets this on its first call per process, so later calls return the cached
   * firstRun; onDestroy clears it, so the next activity instance reads the install record again.
   */
  private static boolean installCheckDone = false;
  /**
   * Holds the region (pager, indicator or top bar) that last received the highlight, so
   * updateFocusHighlight moves the mask only when focus crosses from one region to another.
   */
  private View lastFocusedView = null;
  /**
   * Starts as Unknown, so the first showOnlineContent or showOfflineContent call gets past its own
   * mode check; each of them then sets its mode, and a second call in the same mode returns
   * without rebuilding.
   */
  private LoadMode dataState = LoadMode.Unknown;

  /**
   * Builds a GetMenu for the given id without executing it and only asks whether a cached response
   * exists; initMainViews uses this to request menu "0" at startup before any network check.
   */
  private boolean hasCachedData(final String paramString)
  {
    GetMenu localGetMenu = new GetMenu(getBaseContext(), AppConfig.getInstance());
    localGetMenu.setMenuId(paramString);
    return localGetMenu.isCached();
  }

  @Override
  public void onPageScrolled(int i, float v, int i1) {

  }

  private enum LoadMode
  {
    Unknown,
    Online,
    Offline,
    Refresh;

    private LoadMode() {
    }
  }

  /**
   * Created once by showNetworkErrorDialog and reused, so the once-a-second offline retries show a
   * single dialog rather than stacking new ones.
   */
  private AdDialog networkErrorDialog;
  private HighlightMaskView highlightMask;
  private AnimFocusLinearLayout topBar;
  private LinearLayout dateTimeLayout;
  private AnimLocationWeather locationWeatherView;
  private AnimAppManager appManagerView;
  private AnimNetSettings netSettingsView;

  private ImageView logoView;
  private ImageView splashView;
  private LinearLayout progressLayout;

  private ViewPager viewPager;
  private PageIndicator pageIndicator;

  private AdDialog exitDialog;
  private CustomDialog pendingDialog;
  private ArrayList<Page> pages;
  private PageAdapter pagerAdapter;
  /**
   * At most one update dialog is kept; onUpdateAvailable dismisses the previous one before
   * building a replacement.
   */
  CustomDialog updateDialog;
  /**
   * Whether a network data request is in progress,
   * so we don't sending duplicate requests.
   */
  private boolean requestInProgress = false;
  /**
   * Set on back key-down and consumed on key-up, so a back key-up whose key-down did not reach
   * this activity falls through to the default handling.
   */
  private boolean backPressed = false;
  /**
   * Every request helper below executes its request against this object; it is created in onCreate
   * before initialize, because initMainViews may already request menu "0".
   */
  public ApiRequest dataManager;

  /**
   * Handles a single message id, 10000. While the network or the host is unreachable it posts that
   * id again every second, and it stops once the host answers, because the success path does not
   * post again. onDestroy removes all pending messages to end the loop.
   */
  @SuppressLint({"HandlerLeak"})
  private Handler networkCheckHandler = new Handler()
  {
      // Kept as a field so each ContactTask created in handleMessage reports back to
      // onContactResult.
      private final ContactTask.Callback contactCallback = (result) -> onContactResult(result);

    // On success this starts the online request chain. On failure it shows the offline pages when
    // weather is enabled; otherwise it shows the error dialog only if no menu data is stored yet.
    // Either way it schedules another check one second later.
    private void onContactResult(boolean success) {
      Log.i("HostContactTask", "onContactResult:" + success);
      if (success)
        MainActivity.this.requestOnlineData();	// 联机可达
      else {
        // 离线模式
        if (AppConfig.getInstance().isWeatherEnabled()) {
          MainActivity.this.showOfflineContent();
        } else {
          if (MemoryStore.getInstance().get(CategoryModel.class.getName()) == null)
            MainActivity.this.showNetworkErrorDialog();
        }
        // Skips posting again once the activity is destroyed, so the retry loop cannot outlive it.
        if (!MainActivity.this.isDestroyed())
          sendMessageDelayed(Message.obtain(MainActivity.this.networkCheckHandler, 10000), 1000L);
      }
    }
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 10000:
          Log.i("MainActivity", "MSG_CHECK_NETWORK_CONNECTIVITY");
          // Without any network the host is not contacted; the same offline fallback runs and
          // another check follows one second later.
          if (NetworkUtil.isNetworkAvailable(MainActivity.this)) {
            // 连接到服务器
            AppConfig.getInstance().setHeartbeatUrl("http://tv.launcher.example/null.html");
            ContactTask localContactTask = new ContactTask(contactCallback);
            localContactTask.execute(new String[] { "http://tv.launcher.example/null.html" });
          } else {
            // 离线模式
            if (AppConfig.getInstance().isWeatherEnabled()) {
              showOfflineContent();
            } else {
              if (MemoryStore.getInstance().get(CategoryModel.class.getName()) == null)
                showNetworkErrorDialog();
            }
            sendMessageDelayed(Message.obtain(networkCheckHandler, 10000), 1000L);
          }
          break;
      }
    }
  };

  private void dismissNetworkErrorDialog() {
    if ((networkErrorDialog != null) && (networkErrorDialog.isShowing()))
      networkErrorDialog.dismiss();
  }

  /**
   * Removes the splash image from the root layout only once; nulling the field marks it removed,
   * so later calls just keep the progress layout hidden.
   */
  private void hideSplash() {
    if (splashView != null) {
      FrameLayout mainLayout = (FrameLayout)findViewById(R.id.layout_root);
      mainLayout.removeView(splashView);
      splashView = null;
    }
    progressLayout.setVisibility(View.GONE);
  }

  /**
   * Delegates to initMainViews; the content view must already be set, which onCreate does before
   * calling this.
   */
  private void initialize(final Context context) {
    context.getPackageName();
    initMainViews();
  }

  /**
   * The area comes from the local database first, so a location shows before any weather request.
   * A location click opens LocationActivity with request code 100, whose result onActivityResult
   * handles.
   */
  private void initHeaderViews() {
    locationWeatherView = (AnimLocationWeather)findViewById(R.id.locationWeather);
    locationWeatherView.getAreaFromDB();
    locationWeatherView.setLocationOnClick(view -> openLocation(view));

    appManagerView = (AnimAppManager)findViewById(R.id.appManager);
    netSettingsView = (AnimNetSettings)findViewById(R.id.netSettings);
    dateTimeLayout = (LinearLayout)findViewById(R.id.date_time_layout);

    TextView timeView = (TextView)findViewById(R.id.time);
    TextView dateView = (TextView)findViewById(R.id.date);
    TextView dayOfWeekView = (TextView)findViewById(R.id.day_of_week);
    DateTimeHelper.bindViews(dateView, timeView, dayOfWeekView);
  }

  /**
   * pages is created before any request is issued, because showOnlineContent and
   * showOfflineContent both return early while pages is null.
   */
  private void initMainViews() {
    progressLayout = (LinearLayout)findViewById(R.id.main_progress_LinLay);

    logoView = ((ImageView)findViewById(R.id.logo));
    logoView.setImageResource(R.drawable.logo_gray);
    logoView.setOnClickListener(view -> openAbout(view));

    splashView = ((ImageView)findViewById(R.id.splash));
    viewPager = ((ViewPager)findViewById(R.id.view_pager));
    viewPager.addOnPageChangeListener(this);

    pageIndicator = ((PageIndicator)findViewById(R.id.page_indicator));
    pageIndicator.setPager(viewPager);

    pages = new ArrayList<>();

    initHeaderViews();
    // Restores the first stored black/white list row into MemoryStore, so the list is available
    // before the network refreshes it in onDataLoaded.
    List blackWhiteList = Wellenia.getInstance().getDataHelper().getTable("AppWhiteBlackList").queryAll();

    if ((blackWhiteList != null) && (!blackWhiteList.isEmpty())) {
      MemoryStore.getInstance().put(AppBlackWhiteListResult.class.getName(), blackWhiteList.get(0));
    }
    if (hasCachedData("0"))
      requestPage("0");

    highlightMask = ((HighlightMaskView)findViewById(R.id.highlightMask));
    // Uses the same highlight arguments that updateFocusHighlight applies for the pager, so the
    // mask starts on the pager region.
    highlightMask.setMaskColors(Color.argb(192, 0, 0, 0), Color.argb(255, 0, 0, 0));
    highlightMask.moveHighlight(0, DisplayUtil.dpToPx(this, 720), 50);

    topBar = ((AnimFocusLinearLayout)findViewById(R.id.top_bar));
    topBar.setFocusHighlightDrawable(R.drawable.button_focus_highlight_small);
    topBar.setFocusScale(1.0F, 1.0F);
    topBar.setFocusMovingDuration(0L);
    topBar.setOnFocusChangeListener((view, hasFocus) -> onTopBarFocus(view, hasFocus));

    // The selected index is counted from the end: with 7 children, it becomes 4 when weather is
    // disabled (count - 3) and 2 when it is enabled (count - 5). updateFocusHighlight reapplies
    // the same offsets whenever focus leaves the top bar.
    if(!AppConfig.getInstance().isWeatherEnabled()) {
      topBar.toggleAll();
      topBar.setSelectedViewIndex(topBar.getChildCount() - 3);
    } else {
      topBar.setSelectedViewIndex(topBar.getChildCount() - 5);
    }

    // The down-focus target follows the layout: the pager in the new layout, the page indicator in
    // the old one.
    if (AppConfig.getInstance().useNewLayout())
      topBar.setNextFocusDownId(R.id.view_pager);
    else {
      topBar.setNextFocusDownId(R.id.page_indicator);
    }
    // The first connectivity check runs two seconds after setup; handleMessage takes over the
    // retries from there.
    networkCheckHandler.sendMessageDelayed(Message.obtain(networkCheckHandler, 10000), 2000L);
  }

  /**
   * Synchronized, so concurrent first calls read and write the install record only once. firstRun
   * is true when version "2.19" is not yet recorded, and that version is then saved. Example: on a
   * fresh install the first call returns true; after onDestroy resets the flag, the next call
   * finds the record and returns false.
   */
  public static synchronized boolean checkInstallOnce(Context paramContext)
  {
    if (!installCheckDone) {
      installCheckDone = true;
      InstallRecord installRecord = new InstallRecord(paramContext, "installChecker");
      firstRun = !installRecord.hasVersion("2.19");
      installRecord.saveVersion("2.19", true);
    }
    return firstRun;
  }

  /**
   * Request code 100 links this launch to its case in onActivityResult.
   */
  private void openLocation(View paramView) {
    startActivityForResult(new Intent(this, LocationActivity.class), 100);
  }

  private void openAbout(View paramView) {
    startActivity(new Intent(this, AboutActivity.class));
  }

  private void onTopBarFocus(View paramView, boolean paramBoolean) {
    topBar.refreshFocus();
  }

  /**
   * Called through runOnUiThread from onDataLoaded; it closes any network error dialog, since data
   * has arrived, and asks the pager to lay out again.
   */
  private void refreshPages() {
    dismissNetworkErrorDialog();
    viewPager.requestLayout();
  }

  private void onExitConfirmed(View paramView) {
    exitDialog.dismiss();
    exitApp();
  }

  private void onExitCancelled(View paramView) {
    exitDialog.dismiss();
  }

  private void onNetworkSettingsClicked(View paramView) {
    AppConfig.getInstance().openNetworkSettings(this);
    networkErrorDialog.dismiss();
  }

  private void onNetworkExitClicked(View paramView) {
    networkErrorDialog.dismiss();
    finish();
  }

  /**
   * True only when the app page feature is enabled and the metro page exists with a non-empty
   * added list; findStartPageIndex uses this to choose the starting page.
   */
  private boolean hasAddedPage()
  {
    if(AppConfig.getInstance().isAppPageEnabled()) {
      return (PageFactory.getInstance().getMetroPage() != null) && (!PageFactory.getInstance().getMetroPage().getAdded().isEmpty());
    } else {
      return false;
    }
  }

  /**
   * A new dialog is built on every call. The cancel button is labelled 退出 and exits, while the OK
   * button is labelled 取消 and only dismisses. That OK button is also the cancel target, and it
   * receives focus before the dialog shows.
   */
  private void showExitDialog() {
    exitDialog = new AdDialog(this, "50");
    exitDialog.inflateViewStub(R.layout.viewstub_dialog_exit);
    exitDialog.getCancelButton().setText("退出");
    exitDialog.getCancelButton().setOnClickListener(view -> onExitConfirmed(view));
    exitDialog.getOkButton().setText("取消");
    exitDialog.getOkButton().setOnClickListener(view -> onExitCancelled(view));
    exitDialog.setCancelTargetView(exitDialog.getOkButton());

    exitDialog.focusFavoriteButton();
    exitDialog.show();
  }

  /**
   * The buttons are wired once, when the dialog is created. Later calls only show it, and only
   * when the activity is not finishing and the dialog is not already visible.
   */
  private void showNetworkErrorDialog() {
    if (networkErrorDialog == null) {
      networkErrorDialog = new AdDialog(this);
      networkErrorDialog.getOkButton().setOnClickListener(view -> onNetworkSettingsClicked(view));
      networkErrorDialog.getOkButton().setText("设置");
      networkErrorDialog.getCancelButton().setOnClickListener(view -> onNetworkExitClicked(view));
      networkErrorDialog.getCancelButton().setText("退出");
      networkErrorDialog.inflateViewStub(R.layout.viewstub_dialog_network_error);
      networkErrorDialog.setCancelTargetView(networkErrorDialog.getCancelButton());
    }
    if ((!isFinishing()) && (!networkErrorDialog.isShowing()))
      networkErrorDialog.show();
  }

  /**
   * Runs on every key-up. When the focus-highlight flag is on, the mask moves only in the old
   * layout and only on a change of focused region. The logo image, the date/time visibility and
   * the top-bar selection are updated whatever the flag says.
   */
  private void updateFocusHighlight(KeyEvent paramKeyEvent)
  {
    if (AppConfig.getInstance().isFocusHighlightEnabled()) {
      if ((viewPager.hasFocus()) && (lastFocusedView != viewPager)) {
        lastFocusedView = viewPager;
        if (!AppConfig.getInstance().useNewLayout()) {
          highlightMask.moveHighlight(0, DisplayUtil.dpToPx(this, 720), 50);
        }
      }
      if ((pageIndicator.hasFocus()) && (lastFocusedView != pageIndicator)) {
        lastFocusedView = pageIndicator;
        if (!AppConfig.getInstance().useNewLayout()) {
          highlightMask.moveHighlight(DisplayUtil.dpToPx(this, 80), DisplayUtil.dpToPx(this, 160), 50);
        }
      }
      if ((topBar.hasFocus()) && (lastFocusedView != topBar)) {
        lastFocusedView = topBar;
        if (!AppConfig.getInstance().useNewLayout()) {
          highlightMask.moveHighlight(0, DisplayUtil.dpToPx(this, 100), 50);
        }
      }
    }
    // While the top bar has focus, the logo uses its normal image, and in the new layout the
    // date/time row is hidden. Otherwise the grey logo and the date/time row return and the
    // default top-bar selection is reapplied.
    if (topBar.hasFocus()) {
      if (AppConfig.getInstance().useNewLayout()){
        dateTimeLayout.setVisibility(View.INVISIBLE);
      }
      logoView.setImageResource(R.drawable.logo);
    } else {

      if(!AppConfig.getInstance().isWeatherEnabled()) {
        topBar.setSelectedViewIndex(topBar.getChildCount() - 3);
      }else {
        topBar.setSelectedViewIndex(topBar.getChildCount() - 5);
      }

      logoView.setImageResource(R.drawable.logo_gray);
      dateTimeLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Each request helper builds a fresh request object with the shared config and executes it on
   * dataManager; the results are handled by type in onDataLoaded.
   */
  private void requestBatchCheckUpdate() {
    new GetBatchCheckUpdate(getBaseContext(), AppConfig.getInstance()).execute(dataManager);
  }

  private void exitApp() {
    finish();
  }

  private void requestConfig()
  {
    new GetAds(getBaseContext(), AppConfig.getInstance()).execute(dataManager);
  }

  private void requestWhiteBlackList()
  {
    new GetAppBlackWhiteList(getBaseContext(), AppConfig.getInstance()).execute(dataManager);
  }

  private void requestPage(final String paramString)
  {
    GetMenu localGetMenu = new GetMenu(getBaseContext(), AppConfig.getInstance());
    localGetMenu.setMenuId(paramString);
    localGetMenu.execute(dataManager);
  }

  private void requestAreaList()
  {
    new GetAreaList(getBaseContext(), AppConfig.getInstance()).execute(dataManager);
  }

  private void requestWeather()
  {
    new GetWeather(getBaseContext(), AppConfig.getInstance()).execute(dataManager);
  }

  /**
   * Starts the online chain: success goes on to GetAreaList in onDataLoaded, and failure is
   * handled in onHttpFailed or onProtocolFailed.
   */
  private void requestOnlineData()
  {
    new TvRegistration(getBaseContext(), AppConfig.getInstance()).execute(dataManager);
  }

  /**
   * The update check uses the server URL and app id from AppConfig. The version tag joins product
   * id, package name and an optional sub-channel with underscores: product "p1", package "a.b" and
   * sub-channel "s" give "p1_a.b_s", and without a sub-channel it is "p1_a.b".
   */
  private void checkAppUpdate(Context context) {
    UpdateRequest updateRequest = new UpdateRequest(context, new UpdateConfig() {
      @Override
      public int getType() {
        return 0;
      }

      @Override
      public String getServerUrl() {
        return AppConfig.getInstance().getServerUrl();
      }
    });
    updateRequest.setAppId(AppConfig.getInstance().getAppId());
    updateRequest.setVersionTag(AppConfig.getInstance().getProductId() + "_" + context.getPackageName() + (AppConfig.getInstance().hasSubChannel() ? new StringBuilder().append("_").append(AppConfig.getInstance().getSubChannel()).toString() : ""));
    UpdateChecker updateChecker = new UpdateChecker(context, updateRequest);

    // This listener never skips a version and marks the check as automatic; the dialog is built
    // only when the checker reports an update.
    updateChecker.setListener(new UpdateChecker.Listener() {
      @Override
      public boolean shouldSkip(String paramString1, String paramString2) {
        return false;
      }

      @Override
      public boolean isAutoCheck() {
        return true;
      }

      @Override
      @SuppressLint({"UseCompatLoadingForDrawables"})
      public void onUpdateAvailable(UpdateInfo paramUpdateInfo)
      {
        if (updateChecker.hasUpdate()) {
          if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
          }
          CustomDialog.Builder localBuilder = new CustomDialog.Builder(MainActivity.this);
          localBuilder.setTitle(getString(R.string.is_update));
          localBuilder.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.ic_launcher));
          String str1 = paramUpdateInfo.getMessage();
          // Turns each two-character backslash-n sequence in the server message into a real line
          // break before it is shown.
          String str2 = "\\n";
          String str3 = "\n";
          localBuilder.setMessage(str1.replace(str2, str3));
          localBuilder.setPositiveButton(getString(R.string.ok), (di, which) -> onOkClicked(updateChecker, paramUpdateInfo, di, which));
          // For a forced update the negative button reads exit and closes the activity; otherwise
          // it reads cancel and only closes the dialog.
          int k;
          if(!paramUpdateInfo.isForce())
            k = R.string.cancel;
          else
            k = R.string.exit;

          localBuilder.setNegativeButton(getString(k), (di, which) -> onCancelClicked(paramUpdateInfo, di, which));
          updateDialog = localBuilder.create();
          if (!MainActivity.this.isFinishing())
            updateDialog.show();
        }
      }

      private void onCancelClicked(UpdateInfo paramUpdateInfo, DialogInterface paramDialogInterface, int paramInt) {
        if (paramUpdateInfo.isForce()) {
          MainActivity.this.updateDialog.dismiss();
          MainActivity.this.finish();
        } else {
          MainActivity.this.updateDialog.dismiss();
        }
      }

      // Cancels the checker and closes the dialog; a forced update also finishes the activity.
      private void onOkClicked(UpdateChecker updateChecker, UpdateInfo paramUpdateInfo, DialogInterface paramDialogInterface, int paramInt) {
        updateChecker.cancel();
        if (paramUpdateInfo.isForce()) {
          MainActivity.this.updateDialog.dismiss();
          MainActivity.this.finish();
        } else {
          MainActivity.this.updateDialog.dismiss();
        }
      }
    });
    updateChecker.check();
  }

  /**
   * When hasAddedPage is true, this returns the index of the first AppPageEx, or 0 if none exists.
   * Otherwise it returns the configured start index when it is below the page count, else 0.
   * Example: a configured index of 3 with only 2 pages gives 0.
   */
  private int findStartPageIndex() {
    if (hasAddedPage()) {
      int i = 0;
      Iterator localIterator = pages.iterator();
      while (localIterator.hasNext()) {
        Page localPage = (Page)localIterator.next();
        if ((localPage instanceof AppPageEx)) {
          return i;
        }
        i++;
      }
      return 0;
    }

    int j = AppConfig.getInstance().getStartPageIndex();

    int i = 0;
    if (j < pages.size())
    {
      j = AppConfig.getInstance().getStartPageIndex();
      i = j;
    }
    else
    {
      j = 0;
    }
    return j;
  }

  /**
   * Keeps the indicator in step with swipes. In the old layout it also points the selected page's
   * getWin8 view up to the indicator; the index is checked against pages because the list can be
   * rebuilt.
   */
  @Override
  public void onPageSelected(int paramInt) {
    if (pageIndicator != null) {
      pageIndicator.setActiveIndicatorIndex(paramInt);
    }
    if ((paramInt < pages.size()) && (!AppConfig.getInstance().useNewLayout()))
      ((BaseCellPage)pages.get(paramInt)).getWin8().setNextFocusUpId(R.id.page_indicator);
  }

  /**
   * Resolves the HOME intent with flag 65536 (PackageManager.MATCH_DEFAULT_ONLY) and compares the
   * resolved package with this one; onKeyUp uses the result to ignore back when this app is the
   * home screen.
   */
  boolean isDefaultLauncher()
  {
    PackageManager localPackageManager = getPackageManager();
    Intent localIntent = new Intent("android.intent.action.MAIN", null);
    localIntent.addCategory("android.intent.category.HOME");
    ResolveInfo localResolveInfo = localPackageManager.resolveActivity(localIntent, 65536);
    return (localResolveInfo != null) && (localResolveInfo.activityInfo.packageName.equals(getPackageName()));
  }

  /**
   * A failed TvRegistration goes straight to the offline pages. A failed GetWeather restarts the
   * chain without showing offline pages. Any other failed request shows a toast, then the offline
   * pages.
   */
  @Override
  public void onHttpFailed(Request request) {
    requestInProgress = false;
    if (!(request instanceof TvRegistration)) {
      if (!(request instanceof GetWeather))
        Toast.makeText(this, "获取网络数据错误！", Toast.LENGTH_LONG).show();
      else {
        requestOnlineData();
        return;
      }
    }
    showOfflineContent();
  }

  /**
   * Each result starts the next step: registration starts the weather timer and requests areas,
   * areas request weather, and weather starts the remaining requests plus menu "0". The thread
   * name is logged because refreshPages is moved to the UI thread explicitly.
   */
  @Override
  public void onDataLoaded(Request request) {
    Log.w("MainActivity.class", Thread.currentThread().getName());
    if ((request instanceof TvRegistration)) {
      TvRegistration localTvRegistration = (TvRegistration)request;
      localTvRegistration.getResult();

      locationWeatherView.startWeatherTimer();
      requestAreaList();
    } else if ((request instanceof GetAreaList))
      requestWeather();
    else if ((request instanceof GetWeather)) {
      requestConfig();
      requestBatchCheckUpdate();
      requestWhiteBlackList();
      checkAppUpdate(this);
      requestPage("0");
      runOnUiThread(() -> refreshPages());

    } else if ((request instanceof GetMenu)) {
      GetMenu localGetMenu = (GetMenu)request;
      CategoryModel localListInfo = localGetMenu.getResult();
      // The menu is stored before showOnlineContent runs, because that method reads it back from
      // MemoryStore rather than taking it as an argument.
      MemoryStore.getInstance().put(CategoryModel.class.getName(), localListInfo);
      showOnlineContent();
      // Cleared once pages are built, so a later call to showOnlineContent that finds no menu data
      // can request it again.
      requestInProgress = false;

    } else {
      if ((request instanceof GetAds)) {
        MemoryStore.getInstance().put(AdProvider.class.getName(), request.getResult());

      } else {
        AppBlackWhiteListResult appList;
        ContentTable appListTable;
        // The stored update table is cleared and refilled rather than merged. The result also goes
        // to the metro page and the last page, when they exist, so their items can show update
        // state.
        if ((request instanceof GetBatchCheckUpdate)) {
          BatchCheckUpdateResult localBatchCheckUpdateResult = (BatchCheckUpdateResult)request.getResult();
          ContentTable localContentTable = Wellenia.getInstance().getDataHelper().getTable("BatchCheckUpdate");
          localContentTable.clear();
          localContentTable.setItems(localBatchCheckUpdateResult.getUpdates());

          MemoryStore.getInstance().put(BatchCheckUpdateResult.class.getName(), localBatchCheckUpdateResult);

          AppPageEx localAppPageEx = PageFactory.getInstance().getMetroPage();
          if (localAppPageEx != null) {
            localAppPageEx.setBatchCheckUpdateData(localBatchCheckUpdateResult);
          }
          UserAppPage localUserAppPage = PageFactory.getInstance().getLastPage();
          if (localUserAppPage != null)
            localUserAppPage.setBatchCheckUpdateData(localBatchCheckUpdateResult);
        }
        else if ((request instanceof GetAppBlackWhiteList)) {
          appList = (AppBlackWhiteListResult)request.getResult();
          appListTable = Wellenia.getInstance().getDataHelper().getTable("AppWhiteBlackList");
          appListTable.clear();
          appListTable.insert(appList);
          MemoryStore.getInstance().put(AppBlackWhiteListResult.class.getName(), appList);
        }
      }
    }
  }

  @Override
  public void onPageScrollStateChanged(int paramInt)
  {
  }

  /**
   * A protocol failure on registration shows offline pages, a failure on GetAds is ignored, and
   * any other failure restarts the chain from registration.
   */
  @Override
  public void onProtocolFailed(Request request) {
    requestInProgress = false;
    if (request instanceof TvRegistration) {
      showOfflineContent();
    } else if (!(request instanceof GetAds)) {
      requestOnlineData();
    }
  }

  /**
   * Request code 100 comes from openLocation. RESULT_OK (-1) updates the city label, and the
   * weather is refreshed whatever the result.
   */
  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
    switch (paramInt1) {
      case 100:
        if (paramInt2 == -1)
          locationWeatherView.updateCityLabel();
        locationWeatherView.refreshWeather();
        break;
      default:
        super.onActivityResult(paramInt1, paramInt2, paramIntent);
    }
  }

  @Override
  protected String getPageName() {
    return "MainActivity";
  }

  /**
   * The layout must be chosen before initialize, because initMainViews looks up views in it.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    StatAgent.register(this);
    setContentView(AppConfig.getInstance().useNewLayout() ? R.layout.activity_main : R.layout.activity_main1);
    dataManager = new ApiRequest(this);
    initialize(this);
  }

  /**
   * Pending connectivity checks are removed before pages and header views are released, so no
   * retry runs against released views. Clearing MemoryStore and installCheckDone lets a new
   * instance start from empty shared state.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    StatAgent.unregister();
    networkCheckHandler.removeCallbacksAndMessages(null);

    for (Page localPage : this.pages) {
      localPage.release();
    }
    this.pages.clear();
    this.viewPager.removeAllViews();
    this.pageIndicator.clearPages();

    this.locationWeatherView.stopUpdates();
    this.appManagerView.releaseReceiver();
    this.netSettingsView.release();

    MemoryStore.getInstance().clear();
    MainActivity.installCheckDone = false;
  }

  /**
   * Key code 4 is KeyEvent.KEYCODE_BACK; the press is only recorded here and acted on at key-up.
   */
  @Override
  public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
    if (4 == paramInt) {
      backPressed = true;
    }
    return super.onKeyDown(paramInt, paramKeyEvent);
  }

  /**
   * When this is the default launcher, back is consumed without exiting. Otherwise a config flag
   * chooses between exiting at once and asking first.
   */
  @Override
  public boolean onKeyUp(int paramInt, KeyEvent paramKeyEvent) {
    updateFocusHighlight(paramKeyEvent);

    if ((4 == paramInt) && (backPressed)) {
      if (!isDefaultLauncher()) {
        if (AppConfig.getInstance().isExitDirect())
          exitApp();
        else
          showExitDialog();
      }
      backPressed = false;
      return true;
    }
    return super.onKeyUp(paramInt, paramKeyEvent);
  }

  /**
   * The memory timer runs only while the activity is in the foreground and only when weather is
   * enabled; onResume refreshes and restarts it.
   */
  @Override
  protected void onPause()
  {
    if(AppConfig.getInstance().isWeatherEnabled()) {
      locationWeatherView.stopMemoryTimer();
    }
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    if(AppConfig.getInstance().isWeatherEnabled()) {
      locationWeatherView.refreshMemInfo();
      locationWeatherView.startMemoryTimer();
    }
    super.onResume();
  }

  @Override
  protected void onStop()
  {
    if ((pendingDialog != null) && (pendingDialog.isShowing())) {
      pendingDialog.dismiss();
      pendingDialog = null;
    }
    super.onStop();
  }

  /**
   * Builds pages from the bundled layout_metro_2.json with no network data: a home page, then
   * all-apps if enabled and user apps exist, then the fifth metro page if configured. Unlike the
   * online build, these pages are not added as lifecycle listeners.
   */
  public void showOfflineContent() {
    if (LoadMode.Offline == dataState) {
      return;
    }
    if ((viewPager == null) || (pageIndicator == null) || (pages == null)) {
      return;
    }
    this.dataState = LoadMode.Offline;
    // Old pages are released and unregistered before the list is cleared, so no listener keeps a
    // released page.
    for (Page localPage : this.pages) {
      localPage.release();
      if ((localPage instanceof ActivityLifecycleListener)) {
        removeLifecycleListener((ActivityLifecycleListener)localPage);
      }
    }
    this.pages.clear();
    this.viewPager.removeAllViews();
    this.pageIndicator.clearPages();

    // The adapter is created on the still-empty list; setPages below notifies it once the pages
    // are added.
    this.pagerAdapter = new PageAdapter(this.pages);
    this.viewPager.setAdapter(this.pagerAdapter);

    Page userPage = PageFactory.getInstance().createHomePage(this);

    userPage.init(null, PageFactory.readJsonAsset(this, "layout_metro_2.json"));
    this.pages.add(userPage);
    ((BaseCellPage)userPage).setViewPager(this.viewPager);
    this.pageIndicator.addPageItem(userPage);

    // 添加'全部'应用
    if (AppConfig.getInstance().showAppManager() && AppManager.hasUserApps(this)) {
      Page all = PageFactory.getInstance().createMetro4Page(this);
      this.pages.add(all);
      ((BaseCellPage)all).setViewPager(this.viewPager);
      this.pageIndicator.addPageItem(all);
    }
    if (AppConfig.getInstance().hasMetro5Page()) {
      Page metro5 = PageFactory.getInstance().createMetro5Page(this);
      // The indicator item is added before the list entry here, but both lists still gain pages in
      // the same order, so indicator index i matches page i.
      this.pageIndicator.addPageItem(metro5);
      this.pages.add(metro5);
      ((BaseCellPage)metro5).setViewPager(this.viewPager);
    }
    if (!this.pages.isEmpty()) {
      this.pagerAdapter.setPages(this.pages);
      this.viewPager.setCurrentItem(0);
      this.pageIndicator.setActiveIndicatorIndex(0);
    }
    hideSplash();
    // After the pages are shown, OfflineHelper decides whether to show its offline hint dialog.
    if (OfflineHelper.shouldShowOfflineHint(this))
      OfflineHelper.showOfflineHintDialog(this);
  }

  /**
   *  Online version loaded, update UI accordingly
   */
  public void showOnlineContent() {
    // When no menu data is stored, the online chain is started again; requestInProgress lets only
    // the first such call start it, until a result or failure clears the flag.
    if (LoadMode.Online == dataState) {
      return;
    }
    if ((viewPager == null) || (pageIndicator == null) || (pages == null)) {
      return;
    }

    CategoryModel list = (CategoryModel)MemoryStore.getInstance().get(CategoryModel.class.getName());

    if (list == null) {
      if (!requestInProgress) {
        requestInProgress = true;
        requestOnlineData();  //重新加载首页面
      }
      return;
    }

    dataState = LoadMode.Online;
    for (Page page : this.pages) {
      page.release();
      if ((page instanceof ActivityLifecycleListener)) {
        removeLifecycleListener((ActivityLifecycleListener)page);
      }
    }
    this.pages.clear();

    this.viewPager.removeAllViews();
    this.pageIndicator.clearPages();
    // If the menu already has a provider with action type Ali, the extra all-apps page below is
    // not added, so it is not shown twice.
    boolean hasAllPageInList = false;

    for (CategoryModel.ContentProvider o : list.getProviders()) {
      if (o.getActionType() == CategoryModel.ContentProvider.ActionType.Ali) {
        hasAllPageInList = true;
        break;
      }
    }
    this.pagerAdapter = new PageAdapter(this.pages);
    this.viewPager.setAdapter(this.pagerAdapter);

    // One page per provider; a provider for which the factory returns null gets no page, so the
    // page count can be lower than the provider count.
    for (CategoryModel.ContentProvider provider : list.getProviders()) {
      Page actionPage = PageFactory.getInstance().createPageForAction(this, provider);
      if (actionPage != null) {
        this.pageIndicator.addPageItem(actionPage);
        this.pages.add(actionPage);
        ((BaseCellPage)actionPage).setViewPager(this.viewPager);
        addLifecycleListener((ActivityLifecycleListener)actionPage);
      }
    }

    //  添加'全部'应用
    if( AppConfig.getInstance().showAppManager() &&  (!hasAllPageInList) && (AppManager.hasUserApps(this))) {
      Page metro4 = PageFactory.getInstance().createMetro4Page(this);
      this.pageIndicator.addPageItem(metro4);
      this.pages.add(metro4);
      ((BaseCellPage)metro4).setViewPager(this.viewPager);
      addLifecycleListener((ActivityLifecycleListener)metro4);
    }
    if (AppConfig.getInstance().hasMetro5Page()) {
      Page metro5 = PageFactory.getInstance().createMetro5Page(this);
      this.pageIndicator.addPageItem(metro5);
      this.pages.add(metro5);
      ((BaseCellPage)metro5).setViewPager(this.viewPager);
      addLifecycleListener((ActivityLifecycleListener)metro5);
    }

    // The start index is computed twice, once for the pager and once for the indicator; both calls
    // read the same state, so they agree.
    if (!this.pages.isEmpty()) {
      this.pagerAdapter.setPages(this.pages);
      this.viewPager.setCurrentItem(findStartPageIndex());
      this.pageIndicator.setActiveIndicatorIndex(findStartPageIndex());
    }
    hideSplash();
  }

  /** Internal pager adapter class */
  private static class PageAdapter extends PagerAdapter {
    /**
     * Holds the activity's own list object, so pages added to it after the adapter is created
     * become visible once setPages notifies.
     */
    ArrayList<Page> pages;
    /**
     * The page last told it is visible; setPrimaryItem compares against it to report only changes.
     */
    Page activePage = null;

    public PageAdapter(ArrayList<Page> paramArrayList1) {
      this.pages = paramArrayList1;
      this.activePage = null;
    }

    @Override
    public void destroyItem(ViewGroup paramViewGroup, int paramInt, Object paramObject) {
      // Removes the page's view from the pager; the Page object stays in the list for reuse.
      paramViewGroup.removeView(((Page)paramObject).getPageView());
    }

    @Override
    public int getCount() {
      if (this.pages != null) {
        return this.pages.size();
      }
      return 0;
    }

    @Override
    public Object instantiateItem(ViewGroup paramViewGroup, int paramInt) {
      // Adds the page's view to the pager and returns the Page itself as the key, which
      // isViewFromObject and destroyItem then unwrap.
      Page localPage = (Page)pages.get(paramInt);
      if (localPage != null) {
        paramViewGroup.addView(localPage.getPageView());
      }
      return localPage;
    }

    @Override
    public boolean isViewFromObject(View paramView, Object paramObject) {
      return paramView == ((Page)paramObject).getPageView();
    }

    /**
     * Resets activePage before notifying, so after a rebuild the new current page is shown even if
     * it is the same object.
     */
    public void setPages(ArrayList<Page> paramArrayList1) {
      this.pages = paramArrayList1;
      this.activePage = null;
      notifyDataSetChanged();
    }

    /**
     * Pages are told about visibility only on change. activePage is reset in setPages so the new
     * primary page gets onPageShow(true).
     */
    @Override
    public void setPrimaryItem(ViewGroup paramViewGroup, int paramInt, Object paramObject) {
      super.setPrimaryItem(paramViewGroup, paramInt, paramObject);

      // Example: swiping from page A to page B calls A.onPageShow(false), then B.onPageShow(true);
      // repeated calls with B as primary change nothing.
      Page paramViewGroup1 = (Page)paramObject;
      if ((this.activePage != null) && (this.activePage != paramViewGroup1)) {
        this.activePage.onPageShow(false);
      }
      if (this.activePage != paramViewGroup1) {
        this.activePage = paramViewGroup1;
        this.activePage.onPageShow(true);
      }
    }
  }
}
