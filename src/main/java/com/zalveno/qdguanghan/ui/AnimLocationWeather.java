/*
 * Toolbar view that, once a weather result arrives, cycles a city and weather line every 8 seconds
 * and can swap in a one-off memory message. The chain starts with startWeatherTimer: every ten
 * minutes it refreshes the city label and calls getWeather. getWeather either asks for the weather
 * of the stored city name or, with none stored, sends a CityRequest, and both results come back
 * through onDataLoaded. A weather result is kept in locationInfo, and startUpdates posts
 * updateRunnable, which reposts itself. startMemoryTimer separately samples memory and leaves text
 * in pendingText, which the next updateRunnable pass shows in place of the weather, while setState
 * and slideIn animate the item between its selected and plain layouts.
 */
package com.zalveno.qdguanghan.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.CatalogActivity;
import com.zalveno.qdguanghan.activity.LocationActivity;
import com.zalveno.qdguanghan.activity.Wellenia;

import app.config.AppConfig;
import app.storage.AreasDatabase;
import app.dialog.ChildSelectListener;
import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import app.core.framework.request.api.data.AreasModel;
import base.app.net.request.city.data.CityData;
import base.app.net.request.city.query.CityRequest;
import base.app.net.request.weather.data.WeatherData;
import base.app.net.request.weather.query.WeatherRequest;
import base.app.net.system.MemoryInfo;
import common.util.image.IconLoader;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Toolbar item that shows the chosen city and a rotating weather line, and now and then swaps that
 * line for a report of memory freed since the last sample. It is the listener of its own
 * ApiRequest handler, so request results arrive in onDataLoaded.
 */
public class AnimLocationWeather extends LinearLayout implements
		AnimFocusLinearLayout.SlideAnimatable, AppInstallCallback, ChildSelectListener {

	private Context context;
	private LinearLayout settingLocationLayout;
	private ImageView settingLocationImg;
	private TextView settingLocationText;
	private LinearLayout weatherLayout;
	private TextView weatherCity;
	private ImageView weatherIcon;
	private TextView weatherText;
	/**
	 * Left edge captured in setState before the layout changes; slideIn starts the item offset by
	 * savedLeft minus the new left and slides it back to zero.
	 */
	private int savedLeft = 0;
	/**
	 * Last state given to setState; slideIn fades the weather layout back in only when this is
	 * false.
	 */
	private boolean selected;
	/**
	 * Built with this view as its listener, so CityRequest and WeatherRequest results land in
	 * onDataLoaded; it also carries the repeated updateRunnable posts.
	 */
	public ApiRequest handler;
	/**
	 * Replaced by each WeatherRequest result; startUpdates does nothing while it is null or has no
	 * forecasts, and updateRunnable reads today's forecast from it.
	 */
	WeatherData.Location locationInfo;
	private Timer refreshTimer;
	private Timer weatherTimer;
	/**
	 * True only after onDetachedFromWindow cancelled a running weather timer, so
	 * onAttachedToWindow restarts a timer only if one had been running.
	 */
	private boolean weatherTimerDetached;
	/**
	 * Memory message left by the memory timer; updateRunnable shows it once in place of the
	 * weather and clears it, so the following pass returns to the weather.
	 */
	private String pendingText;
	/**
	 * Counts memory timer ticks; every 20th tick refreshes the memory snapshot.
	 */
	private long tickCount;
	/**
	 * False means a fresh memory snapshot is waiting to be compared with lastMemUsed on the next
	 * tick; it starts true so no comparison runs before the first refresh.
	 */
	private boolean memReady;
	private MemoryInfo memInfo;
	/**
	 * The write lock is held for a whole updateRunnable pass.
	 */
	private ReadWriteLock lock;
	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			AnimLocationWeather.this.lock.writeLock().lock();
			try {
				if (TextUtils.isEmpty(AnimLocationWeather.this.pendingText)) {
					AnimLocationWeather.this.weatherText.setVisibility(View.VISIBLE);
					AnimLocationWeather.this.weatherIcon.setVisibility(View.VISIBLE);
					AnimLocationWeather.this.weatherCity.setVisibility(View.VISIBLE);
					WeatherData.Forecast weatherinfo = AnimLocationWeather.this.locationInfo.getTodayForecast();
					String city = AnimLocationWeather.this.locationInfo.getCityName();
					String iconName = weatherinfo.getIconName();
					String iconPath = weatherinfo.getIconUrl();
					String weather = weatherinfo.getDayWeather();
					// Night weather is appended only when it is non-empty and differs from the day
					// weather; e.g. day "A", night "B", min 10, max 20 give A, the joining word,
					// B, then " 10~20", while night "A" gives "A 10~20".
					if (!TextUtils.isEmpty(weatherinfo.getNightWeather())
							&& !weatherinfo.getDayWeather().equals(weatherinfo.getNightWeather()))
						weather += "转" + weatherinfo.getNightWeather();
					weather += " " + weatherinfo.getMinTemp() + "~" + weatherinfo.getMaxTemp();
					AnimLocationWeather.this.fadeIn(AnimLocationWeather.this.weatherCity, 2000L);
					AnimLocationWeather.this.fadeIn(AnimLocationWeather.this.weatherText, 2000L);
					AnimLocationWeather.this.fadeIn(AnimLocationWeather.this.weatherIcon, 2000L);
					AnimLocationWeather.this.weatherCity.setText(city);
					AnimLocationWeather.this.weatherText.setText(weather);

					// The icon comes from the forecast URL when the location reports one,
					// otherwise from a local icon looked up by name.
					if (AnimLocationWeather.this.locationInfo.hasIconUrl())
						IconLoader.loadIconFromUrl(AnimLocationWeather.this.weatherIcon, iconName, iconPath);
					else
						IconLoader.loadLocalIcon(AnimLocationWeather.this.weatherIcon, iconName);

					// Home style 1 also mirrors the line into the catalog activity's own weather
					// views, with the region name placed before the city; nothing is mirrored
					// while that activity instance is null.
					if (AppConfig.getInstance().getHomeStyle() == 1) {
						CatalogActivity instance = Wellenia.getInstance().getCatalogActivity();
						if (instance != null) {
							AnimLocationWeather.this.fadeIn(instance.weatherCity, 2000L);
							AnimLocationWeather.this.fadeIn(instance.weatherText, 2000L);
							AnimLocationWeather.this.fadeIn(instance.weatherIcon, 2000L);
							instance.weatherCity.setText(AnimLocationWeather.this.locationInfo.getRegion().getName() + " " + city);
							instance.weatherText.setText(weather);
							if (AnimLocationWeather.this.locationInfo.hasIconUrl())
								IconLoader.loadIconFromUrl(instance.weatherIcon, iconName, iconPath);
							else {
								IconLoader.loadLocalIcon(instance.weatherIcon, iconName);
							}
						}
					}
				} else {
					// A pending memory message takes over the city text view alone, with the icon
					// and weather text hidden, and is cleared so it shows for one pass only.
					AnimLocationWeather.this.weatherText.setVisibility(View.GONE);
					AnimLocationWeather.this.weatherIcon.setVisibility(View.GONE);
					AnimLocationWeather.this.weatherCity.setVisibility(View.VISIBLE);
					AnimLocationWeather.this.weatherCity.setText(AnimLocationWeather.this.pendingText);
					AnimLocationWeather.this.fadeIn(AnimLocationWeather.this.weatherCity, 2000L);
					AnimLocationWeather.this.pendingText = null;
				}
				// Reposts itself 8 seconds ahead, which keeps the cycle running; because this sits
				// inside the try, an exception earlier in the pass ends the cycle until
				// startUpdates posts the runnable again.
				AnimLocationWeather.this.handler.postAtTime(AnimLocationWeather.this.updateRunnable, SystemClock.uptimeMillis() + 8000L);
			} catch (Exception e) {
				String msg = e.getMessage();
				Log.e("AnimLocationWeather", msg + "发生异常");
			} finally {
				AnimLocationWeather.this.lock.writeLock().unlock();
			}
		}
	};

	/**
	 * Limits CityRequest attempts; getCity decrements it only when the city name is still empty,
	 * and nothing here resets it.
	 */
	int cityRetries = 3;
	/**
	 * Memory in use at the previous sample (total minus free, cached and buffers); zero until the
	 * first sample, so the first comparison only records a baseline.
	 */
	private long lastMemUsed;

	public AnimLocationWeather(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.savedLeft = 0;
		this.pendingText = null;
		this.tickCount = 0L;
		this.memReady = true;
		this.lock = new ReentrantReadWriteLock();
		this.context = context;
		initViews(context);
	}

	private void initViews(Context context) {
		// Inflates the toolbar layout into this view itself, then keeps references to its
		// children; the weather icon starts hidden until a weather pass makes it visible.
		LayoutInflater.from(context).inflate(R.layout.view_toolbar_location_weather, this);
		setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
		setOrientation(HORIZONTAL);
		this.settingLocationLayout = ((LinearLayout) findViewById(R.id.setting_location_layout));
		this.settingLocationImg = ((ImageView) findViewById(R.id.setting_location_img));
		this.settingLocationText = ((TextView) findViewById(R.id.setting_location_txt));
		this.weatherLayout = ((LinearLayout) findViewById(R.id.weather_layout));
		this.weatherCity = ((TextView) findViewById(R.id.weather_city));
		this.weatherIcon = ((ImageView) findViewById(R.id.weather_icon));
		this.weatherIcon.setVisibility(View.GONE);
		this.weatherText = ((TextView) findViewById(R.id.weather_text));

		setFocusable(true);

		this.handler = new ApiRequest(this);
		this.memInfo = new MemoryInfo();
	}

	private void startUpdates() {
		// Without a location, or with no forecasts, there is nothing to show, so no cycle starts.
		if ((this.locationInfo == null) || (this.locationInfo.getForecasts().size() == 0))
			return;
		// Removing earlier posts first keeps a single updateRunnable cycle alive when several
		// weather results arrive.
		try {
			if (this.handler != null)
				this.handler.removeCallbacks(this.updateRunnable);
		} catch (Exception e) {
			String msg = e.getMessage();
			Log.e("", msg);
		}
		this.handler.post(this.updateRunnable);
	}

	/**
	 * The result returns through onDataLoaded, which calls getWeather again.
	 */
	private void getCity() {
		// Short-circuit order matters: the counter is decremented only when the city name is
		// missing, so starting from 3 it allows three CityRequests.
		if ((CityData.getCityName() == null
				|| "".equals(CityData.getCityName()))
				&& this.cityRetries-- > 0) {
			CityRequest characterizationCity = new CityRequest(
					this.context);
			characterizationCity.execute(this.handler);
		}
	}

	private void getWeather() {
		// The stored city name, not the CityData result, decides the path; if a city lookup leaves
		// it empty, the next getWeather call tries getCity again while retries remain.
		String temp = Wellenia.getInstance().getStoredCityName();
		if ((temp == null) || ("".equals(temp)))
			getCity();
		else {
			fetchWeather(temp);
		}
	}

	/**
	 * Animates the alpha property of any object with setAlpha(float) from 0 to 1 over animTime
	 * milliseconds; every caller here passes 2000.
	 */
	private void fadeIn(Object target, long animTime) {
		ObjectAnimator ani = ObjectAnimator.ofFloat(target, "alpha",
				new float[] { 0.0F, 1.0F });
		ani.setDuration(animTime);
		ani.start();
	}

	private void fetchWeather(String name) {
		WeatherRequest region = new WeatherRequest(
				this.context);
		region.setCityName(name);
		region.execute(this.handler);
	}

	/**
	 * Recursively groups areas by parent id, starting from the given parent and descending into
	 * each child whose level is below 3; a parent's list is stored in
	 * LocationActivity.regionsByParent under that id, and with an empty input nothing is stored.
	 */
	public void collectAreas(ArrayList<AreasModel> areas, int parentid) {
		ArrayList temp = new ArrayList();
		for (AreasModel area : areas) {
			if (area.getParentId() == parentid) {
				temp.add(area);
				if (area.getLevel() < 3)
					collectAreas(areas, area.getId());
			}
			LocationActivity.regionsByParent.put(parentid, temp);
		}
	}

	public void refreshWeather() {
		getWeather();
	}

	public void startWeatherTimer() {
		// Cancelling any previous timer keeps a single weather schedule per view.
		if (this.weatherTimer != null)
			this.weatherTimer.cancel();
		this.weatherTimer = new Timer();
		// First run after 100 ms, then every 600000 ms (ten minutes), on the timer's own thread;
		// updateCityLabel therefore posts its UI work, while getWeather starts requests from that
		// thread.
		this.weatherTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				AnimLocationWeather.this.updateCityLabel();
				AnimLocationWeather.this.getWeather();
			}
		}
		, 100L, 600000L);
	}

	public void updateCityLabel() {
		// Posted because the weather timer calls this off the UI thread.
		post(new Runnable() {
			@Override
			public void run() {
				String temp = Wellenia.getInstance().getStoredCityName();
				// With no stored city name the label shows one of two fixed words, chosen by
				// whether the parent id equals -1000; otherwise it shows the stored name.
				boolean isautochange = Wellenia.getInstance().getParentId() == -1000;
				AnimLocationWeather.this.settingLocationText.setText(
						(temp == null) || ("".equals(temp)) ? ((isautochange) ? "自动"
								: "城市") : temp);
			}
		});
	}

	public void startMemoryTimer() {
		this.refreshTimer = new Timer();
		// First tick after 1 s, then every 8 s; each tick posts its work to the view's UI thread.
		this.refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				AnimLocationWeather.this.post(new Runnable() {
					@Override
					public void run() {
						// Every 20th tick the memory info is re-read; the tick after that reports how much was freed.
						if (!AnimLocationWeather.this.memReady) {
							// Used memory is the total minus free, cached and buffered memory.
							long total = AnimLocationWeather.this.memInfo.getValue(MemoryInfo.Entry.MemTotal);
							long memUsed = total - (AnimLocationWeather.this.memInfo.getValue(MemoryInfo.Entry.MemFree)
									+ AnimLocationWeather.this.memInfo.getValue(MemoryInfo.Entry.Cached)
									+ AnimLocationWeather.this.memInfo.getValue(MemoryInfo.Entry.Buffers));

							AnimLocationWeather.this.memReady = true;
							// A message is made only when an earlier sample exists and usage
							// dropped; e.g. a drop of 3145728 against a total of 314572800 gives
							// sz 3.0, shown as "3", and 1.00 percent, while a drop of 524288 gives
							// sz 0.5, shown as "0.50".
							if ((0L < AnimLocationWeather.this.lastMemUsed)
									&& (memUsed < AnimLocationWeather.this.lastMemUsed)) {
								float sz = (float) (AnimLocationWeather.this.lastMemUsed - memUsed) / 1024.0F / 1024.0F;
								// Amounts of at least 1 are rounded to a whole number; smaller
								// ones keep two decimals.
								String msg = (sz >= 1.0F) ? String
										.valueOf(Math.round(sz)) : String
										.format("%.2f", new
												Object[] { Float
												.valueOf(sz) });
								AnimLocationWeather.this.pendingText = ("自动释放了" + msg
										+ "M内存，加速" + String.format("%1$.2f%%", new Object[] { Float
										.valueOf((float) (AnimLocationWeather.this.lastMemUsed - memUsed)
												/ total * 100.0F) }));
							}

							// Stored on every sample, rise or drop, so each comparison is against
							// the previous sample only.
							AnimLocationWeather.this.lastMemUsed = memUsed;
						}
						// Pre-increment: ticks 20, 40, ... refresh the snapshot and clear
						// memReady, so ticks 21, 41, ... do the comparison; at 8 s per tick that
						// is one comparison about every 160 s.
						if (0L == ++AnimLocationWeather.this.tickCount % 20L) {
							AnimLocationWeather.this.refreshMemInfo();
							AnimLocationWeather.this.memReady = false;
						}
					}
				});
			}
		}, 1000L, 8000L);
	}

	public void stopMemoryTimer() {
		this.refreshTimer.cancel();
		this.refreshTimer = null;
	}

	/**
	 * Both failure callbacks are empty, so a failed request changes nothing on screen; the next
	 * weather timer run asks again.
	 */
	@Override
	public void onHttpFailed(Request request) {
	}

	@Override
	public void slideIn() {
		// Starts at the position saved in setState and slides to the new one in 200 ms; then the
		// location text fades from 0.5 to 1, and only after that, if the item is not selected, the
		// weather layout fades in the same way.
		setTranslationX(this.savedLeft - getLeft());
		animate().translationX(0.0F).setDuration(200L)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super
								.onAnimationEnd(animation);
						AnimLocationWeather.this.settingLocationText
								.setAlpha(0.5F);
						AnimLocationWeather.this.settingLocationText
								.setVisibility(View.VISIBLE);
						AnimLocationWeather.this.settingLocationText
								.animate()
								.alpha(1.0F)
								.setDuration(200L)
								.setListener(
										new AnimatorListenerAdapter() {
											@Override
											public void onAnimationEnd(
													Animator animation) {
												super
														.onAnimationEnd(animation);
												if (!AnimLocationWeather.this.selected) {
													AnimLocationWeather.this.weatherLayout
															.setAlpha(0.5F);
													AnimLocationWeather.this.weatherLayout
															.setVisibility(View.VISIBLE);
													AnimLocationWeather.this.weatherLayout
															.animate()
															.alpha(1.0F)
															.setDuration(
																	200L)
															.start();
												}
											}
										}).start();
					}
				}).start();
	}

	@Override
	public void onChildViewSelected(View v, boolean hasFocus) {
		// Focus on a child shows the location text; losing focus removes the text from the layout.
		this.settingLocationText.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reads every row of the "areas" table on a new background thread and builds the
	 * parent-to-children lists from root parent id 0.
	 */
	public void getAreaFromDB() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				long t = System.currentTimeMillis();
				AreasDatabase db = new AreasDatabase(AnimLocationWeather.this.getContext());
				ArrayList areas = (ArrayList) db.getTable("areas").queryAll();
				AnimLocationWeather.this.collectAreas(areas, 0);
			}
		}.start();
	}

	@Override
	public void onDataLoaded(Request request) {
		// A non-null city result only triggers getWeather, which reads the stored city name; the
		// CityData object itself is not used further.
		if ((request instanceof CityRequest)) {
			CityData cityname = (CityData) request
					.getResult();
			if (cityname == null)
				return;
			getWeather();

			return;
		}
		if ((request instanceof WeatherRequest)) {
			this.locationInfo = ((WeatherData) request.getResult())
					.getLocation();
			// A location with data restarts the display cycle through startUpdates.
			if (this.locationInfo != null) {
				startUpdates();
				return;
			}
		}
	}

	public void setLocationOnClick(View.OnClickListener listener) {
		setOnClickListener(listener);
	}

	@Override
	public void setState(boolean state) {
		// Saves the current left before the visibility changes move the item, for slideIn to
		// animate from.
		this.savedLeft = getLeft();
		this.selected = state;
		// Selected shows the settings layout with its text INVISIBLE, which keeps its space, and
		// drops the weather; unselected hides the settings and keeps the weather layout's space
		// with INVISIBLE until slideIn fades it in.
		if (state) {
			this.settingLocationLayout.setVisibility(VISIBLE);
			this.settingLocationText.setVisibility(INVISIBLE);
			this.weatherLayout.setVisibility(GONE);

			updateCityLabel();
		} else {
			this.settingLocationLayout.setVisibility(View.GONE);
			this.weatherLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onProtocolFailed(Request request) {
	}

	public void refreshMemInfo() {
		// Re-reads memory figures and marks them for comparison on the next memory tick.
		this.memInfo.refresh(getContext(), null);
		this.memReady = false;
	}

	/**
	 * Cancels only pending updateRunnable posts; the weather timer keeps fetching, and a new
	 * result restarts the cycle.
	 */
	public void stopUpdates() {
		if (this.handler != null) {
			this.handler.removeCallbacks(this.updateRunnable);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (this.weatherTimerDetached) {
			this.weatherTimerDetached = false;
			startWeatherTimer();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancelling on detach stops the timer while the view is off screen; the flag lets
		// onAttachedToWindow start a fresh one.
		if (this.weatherTimer != null) {
			this.weatherTimer.cancel();
			this.weatherTimer = null;
			this.weatherTimerDetached = true;
		}
		super.onDetachedFromWindow();
	}
}
