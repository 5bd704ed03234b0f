/*
 * Shows how much device storage is in use, runs a junk scan through a controller and two
 * fragments, and on a button press cleans caches and listed files in the background before showing
 * the result. onCreate sets up views, theme and ads, looks up freeStorageAndNotify by reflection,
 * fills the storage figures, adds ScanFragment and installs a CleanCallback that swaps in a
 * ResultFragment built from the scan maps. setJunkData stores the paths, summary and system-cache
 * flag that CleanJunkTask later reads. The boost click slides in an overlay and then starts the
 * task, which drives progressWheel toward 360 steps and calls showResult when done. finish cancels
 * the controller, and onDestroy may end the whole process.
 */
package mr.battery.dr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import mr.battery.dr.AdEventListener;
import mr.battery.dr.R;
import mr.battery.dr.junk.CleanCallback;
import mr.battery.dr.junk.JunkCleanController;
import mr.battery.dr.junk.ResultFragment;
import mr.battery.dr.junk.ScanFragment;
import mr.battery.dr.schedule.AppItem;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.ProgressWheel;
import mr.battery.dr.util.PurchaseManager;
import mr.battery.dr.util.ThemeColors;

public class CleanJunkActivity extends AppCompatActivity {

	/**
	 * Holds PackageManager.freeStorageAndNotify(long, IPackageDataObserver), found by getMethod in
	 * onCreate; it stays null if that lookup throws NoSuchMethodException.
	 */
	private Method freeStorageMethod;

	ScanFragment scanFragment;
	ResultFragment resultFragment;
	JunkCleanController controller;
	FragmentTransaction fragmentTransaction;

	private ProgressWheel progressWheel;
	private ImageView ramBoostImage;
	private TextView scanFinishText, currentRamText, totalRamText, ramUnitText,
			scanningText, boostCompleteText;
	private LinearLayout boostButton, doneButton;
	private FrameLayout boostView, backButtonLayout, batteryInfoButton;
	private LinearLayout actionBarFrame;
	private RelativeLayout ramInfoLayout;
	private ImageView boostingDoneImage;

	private InterstitialAd adInterstitial;
	private com.facebook.ads.InterstitialAd facebookInterstitial;
	private String summary;
	private ArrayList<String> junkPaths;
	/**
	 * Counts the wheel increments made by the cleaning loops, so the final loop in cleanJunk only
	 * adds the steps still missing to reach 360.
	 */
	int progress = 0;
	public ArrayList<AppItem> junkList = new ArrayList<AppItem>();
	public ArrayList<AppItem> selectedJunk = new ArrayList<AppItem>();

	/**
	 * Byte totals for the data partition, plus non-emulated external storage, written by
	 * updateStorageInfo and used only to fill the two size texts.
	 */
	long availableBytes = 0;
	long totalBytes = 0;

	/**
	 * Defaults to true but is replaced by the KILL extra whenever the intent has extras;
	 * Bundle.getBoolean gives false for a missing key, so extras without KILL turn it off.
	 */
	private boolean killOnExit = true;
	private PreferenceStore settings;
	/**
	 * Replaced by setJunkData; when false, cleanJunk skips the whole system-cache step and only
	 * deletes junkPaths.
	 */
	private boolean clearSystemCache = true;


	/**
	 * Delegates to isPermissionGranted, which returns true for any input, so this check passes on
	 * every device.
	 */
	@SuppressWarnings("deprecation")
	public static boolean hasClearCachePermission(Context context) {
		return isPermissionGranted(context, android.Manifest.permission.CLEAR_APP_CACHE);
	}

	private static boolean isPermissionGranted(Context context,
			String permission) {
		return true;
	}

	/**
	 * Fills totalRamText and currentRamText from StatFs. Example: 1,000,000 blocks of 4096 bytes
	 * gives 4,096,000,000 bytes, which is 3906.25 MB; that is at least 1024, so the text becomes
	 * "3.81" plus the GB string.
	 */
	private void updateStorageInfo() {
		// available size

		StatFs information = new StatFs(Environment.getDataDirectory()
				.getAbsolutePath());
		availableBytes = (long) information.getAvailableBlocks()
				* information.getBlockSize();
		
		long total = information.getBlockCount();
		// total is a long, so the product is computed in long arithmetic and does not overflow
		// int.
		totalBytes = information.getBlockSize() * total;
		

		// Emulated external storage lives on the data partition, so external space is added only
		// when it is a separate volume; otherwise it would be counted twice.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& !Environment.isExternalStorageEmulated()) {

			information = new StatFs(Environment.getExternalStorageDirectory()
					.getAbsolutePath());
			totalBytes += (long) information.getBlockCount() * information.getBlockSize();
			// count both internal and external storage space
			availableBytes += information.getBlockSize() * (long) information.getAvailableBlocks();
			

		}
		
		double totalMb = (double) totalBytes / (1024 * 1024);

		if (totalMb < 1024) {
			totalRamText.setText((int) totalMb + getString(R.string.mb));
		} else {
			totalRamText.setText(String.format("%.2f", totalMb / 1024f)
					+ getString(R.string.gb));
		}
		// Used space is total minus available, formatted with the same MB/GB threshold as the
		// total.
		double usedMb = (double) (totalBytes - availableBytes) / (1024 * 1024);

		if (usedMb < 1024) {
			currentRamText.setText((int) usedMb + getString(R.string.mb));
		} else {
			currentRamText.setText(String.format("%.2f", usedMb / 1024f)
					+ getString(R.string.gb));
		}

	}

	/**
	 * Before KitKat this does nothing. Otherwise it makes the status bar translucent and sizes the
	 * given view to the status bar height, so the view's color shows behind it.
	 */
	public void setStatusBarTint(View view, int color) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		int statusBarHeight = getStatusBarHeight();
		view.getLayoutParams().height = statusBarHeight;
		view.setBackgroundColor(color);
	}

	
	/**
	 * Stores what CleanJunkTask reads when it runs: the file paths to delete, whether to clear
	 * system cache, and the summary appended to the completion text.
	 */
	public void setJunkData(ArrayList<String> paths, boolean clearSystem,String summary)
	{
		this.summary = summary;
		this.junkPaths = paths;
		this.clearSystemCache = clearSystem;
	}

	/**
	 * Cancels the controller after the activity is marked finishing, then drops the reference so
	 * the same controller is never cancelled twice.
	 */
	@Override
	public void finish() {
		super.finish();

		if (controller != null)
			controller.setCancelled(true);

		controller = null;
	}

	/**
	 * Reads the platform dimen by name; returns 0 when the resource id is not found.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Creates and starts loading the AdMob interstitial; showResult later shows it only if it has
	 * loaded. The listener overrides only pass events to AdEventListener.
	 */
	public void initAdmobInterstitial() {

		adInterstitial = new InterstitialAd(this);
		adInterstitial.setAdUnitId(getResources().getString(
				R.string.ad_interstitial_unit_id));

		AdEventListener adListener = new AdEventListener(this) {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
			}

		};
		adInterstitial.setAdListener(adListener);

		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(
				getString(R.string.test_id)).build();
		adInterstitial.loadAd(adRequest);
	}

	/**
	 * Loads the Facebook interstitial with the application context; showResult prefers it over
	 * AdMob when both are loaded.
	 */
	public void initFacebookInterstitial() {

		facebookInterstitial = new com.facebook.ads.InterstitialAd(this.getApplication(),
				getString(R.string.facebook_ads_interstitial));
		facebookInterstitial.loadAd();
	}

	/**
	 * Must run after setContentView, because every lookup here assumes the layout is inflated and
	 * the later steps of onCreate use these fields.
	 */
	public void initViews() {

		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/RobotoCondensed-Light.ttf");
		Typeface fontBold = Typeface.createFromAsset(getAssets(),
				"fonts/RobotoCondensed-Bold.ttf");
		Typeface fontRegular = Typeface.createFromAsset(getAssets(),
				"fonts/RobotoCondensed-Regular.ttf");
		Typeface fontRoboto = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Regular.ttf");

		backButtonLayout = (FrameLayout) findViewById(R.id.icon_back);
		progressWheel = (ProgressWheel) findViewById(R.id.progress_bar_boost_done);
		progressWheel.resetProgress();
		progressWheel.setWheelPadding(0, 0, 0, 0);
		boostingDoneImage = (ImageView) findViewById(R.id.img_boosting_done);
		doneButton = (LinearLayout) findViewById(R.id.ll_btn_done);
		batteryInfoButton = (FrameLayout) findViewById(R.id.button_battery_info);

		scanFinishText = (TextView) findViewById(R.id.tv_ram_scan_finish);
		currentRamText = (TextView) findViewById(R.id.tv_ram_current);
		totalRamText = (TextView) findViewById(R.id.tv_ram_total);
		ramUnitText = (TextView) findViewById(R.id.tv_ram_unit);
		scanningText = (TextView) findViewById(R.id.tv_scanning);

		boostCompleteText = (TextView) findViewById(R.id.tv_boost_complete_info);

		scanFinishText.setTypeface(font);
		currentRamText.setTypeface(fontRoboto, Typeface.BOLD);
		totalRamText.setTypeface(fontRoboto);
		ramUnitText.setTypeface(fontRoboto);
		scanningText.setTypeface(fontBold);
		boostCompleteText.setTypeface(fontRoboto);
		((TextView) findViewById(R.id.title_name)).setTypeface(fontBold);
		((TextView) findViewById(R.id.tv_ram_freeable)).setTypeface(fontRoboto);
		((TextView) findViewById(R.id.tv_done)).setTypeface(fontBold);

		boostButton = (LinearLayout) findViewById(R.id.btn_boost);
		boostView = (FrameLayout) findViewById(R.id.view_boost);
		ramBoostImage = (ImageView) findViewById(R.id.img_ram_boost);

		backButtonLayout.setOnClickListener(clickListener);
		boostButton.setOnClickListener(clickListener);
		doneButton.setOnClickListener(clickListener);

		// The boost button starts out not clickable.
		boostButton.setClickable(false);

		actionBarFrame = (LinearLayout) findViewById(R.id.frameview_actionbar);
		ramInfoLayout = (RelativeLayout) findViewById(R.id.ll_view_ram_info);

	}

	/**
	 * ThemeColors.load fills the static colors that this method and the status bar code in
	 * onCreate both read, so it has to run before either of them.
	 */
	public void applyTheme() {
		ThemeColors.load(this);
		actionBarFrame.setBackgroundColor(ThemeColors.primaryColor);
		boostView.setBackgroundColor(ThemeColors.primaryColor);
		scanningText.setTextColor(ThemeColors.accentColor);

	}

	/**
	 * Back and Done both return RESULT_OK with RESULT_MODE 11 and then leave through
	 * onBackPressed; the boost button starts cleaning.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.icon_back:
			case R.id.ll_btn_done:

				Intent data = new Intent();
				data.putExtra("RESULT_MODE", 11);
				setResult(Activity.RESULT_OK, data);

				onBackPressed();
				break;
			case R.id.btn_boost:

				// Disabling the button first keeps a second tap from starting another
				// CleanJunkTask while one is running.
				boostButton.setClickable(false);
				boostView.setVisibility(View.VISIBLE);
				Animation aniShow = AnimationUtils
						.makeInChildBottomAnimation(getApplicationContext());
				boostView.startAnimation(aniShow);
				aniShow.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation arg0) {

						// The counter is reset before each run, so the top-up loop in cleanJunk
						// always counts from zero; the thread-pool executor lets the task run
						// alongside other AsyncTasks instead of queuing behind them.
						progress = 0;
						progressWheel.startSpinning();
						new CleanJunkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						ramBoostImage
								.setBackgroundResource(R.drawable.animation_boost_ram);
						((AnimationDrawable) ramBoostImage.getBackground())
								.start();
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationStart(Animation arg0) {
					}
				});

				break;
			default:
				break;
			}
		}
	};

	
	/**
	 * Runs the cleanup off the UI thread and then shows the completion screen on the UI thread
	 * through onPostExecute.
	 */
	public class CleanJunkTask extends AsyncTask<Void, Void, Void> {

		
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			
		}

		/**
		 * The latch lets the background thread wait for the freeStorageAndNotify observer. Before
		 * M it is released by onRemoveCompleted; otherwise the else branch releases it right away,
		 * so latch.await returns at once. Asking to free the full size of the data partition
		 * requests that the system clear as much cache as it can.
		 */
		protected Void cleanJunk(Void... args) {

			try {
				final CountDownLatch latch = new CountDownLatch(1);
				StatFs information = new StatFs(Environment
						.getDataDirectory().getAbsolutePath());

				if (clearSystemCache) {
					try {
						if (hasClearCachePermission(CleanJunkActivity.this)
								&& Build.VERSION.SDK_INT < Build.VERSION_CODES.M)

						{
							freeStorageMethod.invoke(
									CleanJunkActivity.this
											.getPackageManager(),
									(long) information.getBlockCount()
											* information.getBlockSize(),
									new IPackageDataObserver.Stub() {
										@Override
										public void onRemoveCompleted(
												String packageName,
												boolean succeeded) {
											latch.countDown();
										}
									});
						} else {
							latch.countDown();
						}

						// Before M, every app folder under Android/data has its cache directory
						// emptied but kept, with one wheel step and a 10 ms pause per folder. If
						// any delete returns false, the task returns early, skipping deleteFiles
						// and the top-up loop, but onPostExecute still shows the result.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
							if (isExternalStorageMounted()) {
								File androidDataDir = new File(
										Environment
												.getExternalStorageDirectory()
												.getAbsolutePath()
												+ "/Android/data");
								String cachePath = androidDataDir.getAbsolutePath()
										+ "/%s/cache";

								if (androidDataDir.isDirectory()) {
									for (File appFolder : androidDataDir
											.listFiles()) {
										if (!deleteRecursive(
												new File(
														String.format(
																cachePath,
																appFolder
																		.getName())),
												true)) {
											return null;
										}
										progressWheel.incrementProgress();
										progress++;
										try {
											Thread.sleep(10);
										} catch (InterruptedException ie) {
											ie.printStackTrace();
										}
									}
								}
							}
						} else {
							// From M on, it searches the concrete PackageManager class for methods
							// named freeStorage. It calls the two-parameter one with 0 and null,
							// ignores any error, and stops there; each other overload with that
							// name only adds one progress step.
							PackageManager packageManager = CleanJunkActivity.this.getPackageManager();
							
							Method[] ms = packageManager
									.getClass()
									.getDeclaredMethods();
							
							for (Method m : ms) {

								if (m.getName().equals("freeStorage")) {
									Class<?>[] paramTypes = m
											.getParameterTypes();
									if (paramTypes.length == 2) {

										try {
											m.invoke(packageManager, 0L,
													null);
										} catch (Exception e) {

										}

										break;

									} else {

										progressWheel.incrementProgress();
										progress++;
										try {
											Thread.sleep(10);
										} catch (InterruptedException ie) {
											ie.printStackTrace();
										}
									}

								}
							}
						}
						latch.await();

					} catch (InvocationTargetException e) {
						return null;
					} catch (InterruptedException e) {

						e.printStackTrace();
					} catch (IllegalAccessException e) {

						e.printStackTrace();
					} catch (IllegalArgumentException e) {

						e.printStackTrace();
					}
				}

				// Runs after the cache step, or straight away when clearSystemCache is false.
				deleteFiles(junkPaths);

				// Adds the remaining steps at 10 ms each. Starting from 0, that is 360 steps, so
				// the wheel always takes at least about 3.6 seconds to fill.
				while (progress < 360) {
					if (progressWheel != null)
						progressWheel.incrementProgress();
					progress++;
					try {
						Thread.sleep(10);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}

				}
			} catch (Exception e) {

			}
			return null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			
			// All work happens in cleanJunk; its null result is passed unchanged to onPostExecute.
			return cleanJunk(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after cleanJunk returns, including when it returns early.
			showResult(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			updateProgress(values);
		}
		
		protected void updateProgress(Void... progress) {
			
		}
		
		

		/**
		 * Replaces the battery button with the done image, sets the completion text to "cleaned"
		 * plus the stored summary, and shows the Done button with fade-ins. An interstitial is
		 * shown only when at least one ad object exists and PurchaseManager.isInAppShown is true,
		 * with Facebook tried before AdMob. Any exception skips the rest of the screen update.
		 */
		protected void showResult(Void result) {
			super.onPostExecute(result);

			try {
			batteryInfoButton.setVisibility(View.GONE);
			boostingDoneImage.setVisibility(View.VISIBLE);
			Animation aniFade = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.fade_in);
			boostingDoneImage.startAnimation(aniFade);

			boostCompleteText.setVisibility(View.INVISIBLE);
			aniFade = AnimationUtils.loadAnimation(getApplicationContext(),
					R.anim.fade_out);
			boostCompleteText.startAnimation(aniFade);
			boostCompleteText.setText(getString(R.string.cleaned)+" "+summary);
			
			boostCompleteText.setVisibility(View.VISIBLE);
			aniFade = AnimationUtils.loadAnimation(getApplicationContext(),
					R.anim.fade_in);
			boostCompleteText.startAnimation(aniFade);

			doneButton.setVisibility(View.VISIBLE);
			aniFade = AnimationUtils.loadAnimation(getApplicationContext(),
					R.anim.fade_in);
			doneButton.startAnimation(aniFade);

			if ((adInterstitial != null || facebookInterstitial != null)
					&& PurchaseManager
							.isInAppShown(getApplicationContext())) {
				if (facebookInterstitial != null
						&& facebookInterstitial.isAdLoaded()) {
					facebookInterstitial.show();
				} else if (adInterstitial != null && adInterstitial.isLoaded()) {
					adInterstitial.show();
				}
			}
			} catch (Exception e) {
				
			}

		}
		
		/**
		 * File.delete removes only files and empty directories, and its result is ignored here, so
		 * a path that cannot be deleted is passed over silently.
		 */
		private void deleteFiles(ArrayList<String> paths) {

			File f = null;
			for (String path : paths) {

				if (path != null)
					f = new File(path);

				if (f != null)
					f.delete();
			}
		}

		/**
		 * Counts storage as mounted only in the MEDIA_MOUNTED state; read-only and other states
		 * give false.
		 */
		private boolean isExternalStorageMounted() {
			final String state = Environment.getExternalStorageState();
			return state != null && state.equals(Environment.MEDIA_MOUNTED);
		}

		/**
		 * Returns false only when external storage is not mounted, which makes cleanJunk stop.
		 * Failed deletes do not change the result, and a missing path returns true. Example: a
		 * cache directory holding a/b.txt and c.txt, with keepRoot true, loses b.txt, a and c.txt
		 * but keeps cache itself.
		 */
		private boolean deleteRecursive(File f, boolean keepRoot) {
			boolean result = true;
			if (!isExternalStorageMounted())
				return false;
			if (f == null || !f.exists())
				return result;

			if (keepRoot && !f.isDirectory())
				return result;

			if (f.isDirectory()) {
				File[] children = f.listFiles();
				if (children != null) {
					for (int i = 0; i < children.length; ++i) {
						File child = children[i];
						result = deleteRecursive(child, false);
						if (!result)
							return result;
					}
				}
			}

			// keepRoot keeps the root itself, a directory or a plain file.
			if (!keepRoot)
				f.delete();
			return result;
		}

		

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// No fragment is restored: the no-argument ResultFragment has no data, and the scan below
		// builds both fragments again.
		super.onCreate(null);

		// Inflates the layout that initViews, applyTheme and the fragment container
		// R.id.layout_detail depend on.
		setContentView(R.layout.clean_junk_activity);

		
		Bundle extra = getIntent().getExtras();
		if (extra != null)

		{
			killOnExit = extra.getBoolean("KILL");

		}

		settings = new PreferenceStore(getApplicationContext());

		// Ads are created only when PurchaseManager.isInAppShown is true; otherwise both ad fields
		// stay null and showResult skips ads.
		if (PurchaseManager.isInAppShown(this.getApplicationContext())) {
			initAdmobInterstitial();
			initFacebookInterstitial();
		}

		initViews();
		applyTheme();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ThemeColors.primaryColor);

		} else

		{

			setStatusBarTint(findViewById(R.id.statusBarBackground),
					ThemeColors.primaryColor);
		}

		// Asks the system to close open system dialogs and the notification shade, so the screen
		// is visible.
		sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		try {
			// getMethod finds only public methods, including inherited ones, with exactly these
			// parameter types.
			freeStorageMethod = getPackageManager().getClass()
					.getMethod("freeStorageAndNotify", long.class,
							IPackageDataObserver.class);
		} catch (NoSuchMethodException ie) {
			ie.printStackTrace();
		}

		// Must come after initViews, because it writes into totalRamText and currentRamText.
		updateStorageInfo();

		scanFragment = new ScanFragment();
		fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.layout_detail, scanFragment);
		fragmentTransaction.commit();
		// resultFragment is still null here; the callback creates it once the scan has delivered
		// its data.
		controller = new JunkCleanController(this,
				scanFragment, resultFragment);

		controller.setCallback(new CleanCallback() {

			@Override
			public void deliver(
					HashMap<String, HashMap<String, ArrayList<String>>> newAppsJunk,
					HashMap<String, Double> familySize,
					ArrayList<AppItem> appsFound) {

				try {
				// Builds the result screen from the scan output: per-app junk maps, sizes per
				// group, and the apps found.
				resultFragment = new ResultFragment(
						CleanJunkActivity.this, familySize,
						newAppsJunk, appsFound);
				if (resultFragment == null)
					finish();

				// Replaces the scan fragment in the same container with the results, also after state
				// has been saved, since onCreate restores no fragment. Commit errors are swallowed.
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.layout_detail, resultFragment)
						.commitAllowingStateLoss();
				} catch (IllegalStateException e) {
					
				} catch (Exception e) {
					
				}
			}
		});

	}

	/**
	 * Drops ads, lists and the preference store before super.onDestroy. If killOnExit is set, it
	 * then ends the app's own process, which also ends any running CleanJunkTask.
	 */
	@Override
	public void onDestroy() {

		adInterstitial = null;

		if (junkList != null) {
			junkList.clear();
			junkList = null;
		}

		if (selectedJunk != null) {
			selectedJunk.clear();
			selectedJunk = null;
		}

		if (facebookInterstitial != null)

		{
			facebookInterstitial.destroy();
		}

		if (settings != null) {
			settings.close();

			settings = null;
		}

		super.onDestroy();
		if (killOnExit)
			android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Both exceptions are swallowed, so a failed back navigation leaves the activity open with no
	 * error. The override makes the exit use the slide-out and fade-out animations.
	 */
	@Override
	public void onBackPressed() {
		
		try
		{
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_out_left, R.anim.fade_out);
		}
		catch (IllegalStateException e)
		{
			
		}
		catch (Exception e)
		{
			
		}
	}

}
