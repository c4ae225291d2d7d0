/*
 * Shows the pages of one stored control system full screen. onCreate and onResume look up the
 * system by the "systemId" extra, resolve its config, image and font locations at position
 * systemId + 1, and initialise the controller link. With auto start the pages are loaded straight
 * away. Otherwise the activity connects first and, when the system asks for it, checks one
 * controller variable against the stored value before loading. Loading screens and the parsed page
 * share one frame through showFragment, while timers re-hide the system bars, return to the
 * default page when idle and drive the optional graphics update, licence and shake handling.
 */
package www.lifetronic.it.sweethome.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.data.AppSettings;
import app.data.SystemsDatabase;
import app.vantage.model.VantageSystem;
import app.media.SoundPlayer;
import app.media.xml.PageLoader;
import app.services.ChannelManager;
import app.services.InfusionController;
import app.services.LicenceManager;
import app.services.SystemsManager;
import app.status.PingStatusView;
import app.status.TimestampStatusView;
import app.ui.page.LoadingFragment;
import app.ui.page.VantageFragment;

import java.io.File;

import www.lifetronic.it.sweethome.R;

public class VantageActivity extends FragmentActivity {

	/**
	 * Public and static, and reset for the shown system's position in both onCreate and onResume,
	 * alongside fontsDir and configFile.
	 */
	public static File imagesDir;
	public static File fontsDir;
	private static File configFile;
	/**
	 * Read again on every onResume; the security check, the auto update flag and the lastSync
	 * write after a graphics download all use it.
	 */
	private VantageSystem system;
	public FrameLayout frameLayout;
	/**
	 * Set in onStart and cleared by a back press; together with auto start it decides whether the
	 * demo notice is shown.
	 */
	private boolean started;
	/**
	 * Created with the activity on the main thread and used only by the bar-hiding loop, so
	 * cancelHideUi can clear all of its callbacks at once.
	 */
	private Handler handler = new Handler();
	/**
	 * Stays -1 when the launching intent has no "systemId" extra.
	 */
	private int systemId;
	/**
	 * Created on the first user interaction and cleared on pause, so at most one
	 * return-to-default-page timer is pending.
	 */
	private Handler idleHandler;

	/**
	 * Assigned only when shake back is enabled at onCreate; onPause and onResume test the same
	 * setting before using it.
	 */
	private SensorManager sensorManager;

	/**
	 * With at most one stored system this switches to OPModeActivity; with more it only finishes
	 * this activity.
	 */
	private void checkSystemCount() {
		if (SystemsDatabase.getInstance().getSystems(false).size() <= 1) {
			openOpModeActivity();
		} else {
			finish();
		}
	}

	// This snippet hides the system bars
	private void hideSystemUi() {
		// setSystemUiVisibility replaces the whole flag set, so any visibility flag not listed
		// here is cleared each time this runs.
		getWindow()
				.getDecorView()
				.setSystemUiVisibility(
						// Set the content to appear under the system bars so
						// that the
						// content doesn't resize when the system bars hide and
						// show.
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								// Hide nav bar
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								// Hide status bar
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								// Hide all bar temporarily and re-show them if
								// user interact
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * Re-posts itself every intervalMillis ms while the window has focus, so bars revealed by a swipe are
	 * hidden again. cancelHideUi stops the loop by clearing every callback on this handler.
	 */
	private void scheduleUiHide(int intervalMillis) {
		handler.postDelayed(() -> hideUiAndReschedule(intervalMillis), intervalMillis);
	}

	/**
	 * Hiding first and then scheduling again gives an endless chain at the same interval; with the
	 * 1000 used on focus gain, revealed bars hide again within about a second.
	 */
	private void hideUiAndReschedule(int intervalMillis) {
		hideSystemUi();
		scheduleUiHide(intervalMillis);
	}

	/**
	 * Tracks a decaying sum of changes in acceleration magnitude and closes the activity once that
	 * sum passes a threshold that depends on the current aspect ratio.
	 */
	private final SensorEventListener shakeListener = new SensorEventListener() {

		// The display and its size are read again on every event, so rotating the device changes
		// the threshold straight away.
		Display display;

		Point size = new Point();

		private float shakeLevel = 0.00f; // shaking level.
		private float x, y, z; // acceleration along each axis
		// Both magnitudes start at standard gravity, so the first reading of a device at rest adds
		// about zero rather than a 9.8 jump.
		private float currentMagnitude = SensorManager.GRAVITY_EARTH;
		private float previousMagnitude = SensorManager.GRAVITY_EARTH;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// nothing
		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			x = event.values[0];
			y = event.values[1];
			z = event.values[2];

			// The old magnitude must be saved before it is overwritten, because the difference
			// between the two feeds the level.
			previousMagnitude = currentMagnitude;

			currentMagnitude = (float) Math.sqrt(x * x + y * y + z * z);

			// Each sample keeps 90% of the old level and adds the change. From level 1.0, a jump
			// from 9.8 to 15.0 gives 0.9 + 5.2 = 6.1, which is below the landscape threshold of
			// about 6.2 but closes the activity in portrait. A falling magnitude subtracts, so the
			// level can go negative.
			shakeLevel = shakeLevel * 0.9f
					+ (currentMagnitude - previousMagnitude);

			display = getWindowManager().getDefaultDisplay();

			display.getSize(size);

			// The threshold is 3.5 times the display's aspect ratio: about 6.2 on a 1920x1080
			// landscape display and about 2 in portrait (1080 / 1920).
			if (shakeLevel > (((double) size.x / size.y) * 3.5d)) {
				Toast.makeText(VantageActivity.this, "Shake back",
						Toast.LENGTH_SHORT).show();
				// The overridden finish also disconnects the controller.
				finish();
			}

		}

	};

	/**
	 * Runs on the UI thread, so the plain Handler posts there; the activity closes 2 s later
	 * whether or not the dialog was dismissed.
	 */
	private void showErrorAndExit(String title, String message) {
		playSoundAndShowMessage(title, message, R.raw.error_sound);
		new Handler().postDelayed(this::finish, 2000);
	}

	/**
	 * Registered as the licence error listener, whose calls can come from the verify thread; the
	 * dialog and the closing timer are therefore set up on the UI thread.
	 */
	private void showErrorOnUiThread(String title, String message) {
		runOnUiThread(() -> showErrorAndExit(title, message));
	}

	private void promptGraphicsUpdateOnUi() {
		runOnUiThread(this::showGraphicsUpdateDialog);
	}

	private void checkGraphicsUpdate() {
		SystemsManager.checkUpdate(systemId, this::promptGraphicsUpdateOnUi);
	}

	/**
	 * Rebuilds the default page with the systemId argument and replaces the current content. When
	 * readPage returns null, showFragment ignores it and nothing changes.
	 */
	private void openIdleScreen() {
		Bundle args = new Bundle();
		args.putInt("systemId", systemId);
		Fragment fragment = PageLoader.readPage(PageLoader.getDefaultPageId());
		if (fragment != null) {
			fragment.setArguments(args);
		}
		showFragment(fragment, false, true);
	}

	/**
	 * Any failure to build or show the dialog is dropped, so the message is simply not shown.
	 */
	private void showMessageDialog(String title, String message) {
		try {
			AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(title)
					.setMessage(message)
					.setNeutralButton(getText(R.string.dialog_ok), null)
					.create();

			// The window is shown non-focusable, given the activity's own visibility flags, and
			// then made focusable again, so the system bars stay hidden while the OK button still
			// works.
			if (alertDialog.getWindow() != null) {
				alertDialog.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				// Display your alert message
				alertDialog.show();
				// Now, Here you can restore NAVIGATION HIDE option

				alertDialog.getWindow().getDecorView()
						.setSystemUiVisibility(getWindow().getDecorView()
								.getSystemUiVisibility());
				alertDialog.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}

		} catch (Exception ignored) {
		}
	}

	/**
	 * Downloads the system's graphics again. Connection failures and extraction errors only show a
	 * message, while an optimise error or a finished download recreates the activity so it reloads
	 * from disk. playSoundAndShowMessage posts its dialog to the UI thread, so these callbacks may
	 * arrive on any thread.
	 */
	private void startGraphicsOptimization(DialogInterface dialog, int which) {
		SystemsManager.downloadSystem(systemId,
				new SystemsManager.ConnectCallback() {

					@Override
					public void onFailure() {
						playSoundAndShowMessage(
								getString(R.string.dialog_cloud_error),
								getString(R.string.dialog_graphics_not_found_message),
								R.raw.error_sound);
					}

					@Override
					public void onMissingCredentials() {
						playSoundAndShowMessage(
								getString(R.string.dialog_cloud_error),
								getString(R.string.dialog_need_activation_message),
								R.raw.error_sound);
					}

					@Override
					public void onNetworkError() {
						playSoundAndShowMessage(
								getString(R.string.dialog_cloud_error),
								getString(R.string.dialog_connection_error_message)
										+ "support@vendor.example.",
								R.raw.error_sound);
					}
				}, new SystemsManager.ExtractCallback() {
					@Override
					public void onStart() {
						// unused
					}

					@Override
					public void onPrepare() {
						// unused
					}

					@Override
					public void onExtracting() {
						// unused
					}

					@Override
					public void onOptimizeError() {
						playSoundAndShowMessage(
								getString(R.string.dialog_graphics_optimized_error_title),
								getString(R.string.dialog_graphics_optimized_error_message),
								R.raw.error_sound);
						// Recreating reruns onCreate and onResume, which resolve the system,
						// config and pages again.
						runOnUiThread(this::recreateAfterFailure);
					}

					private void recreateAfterFailure() {
						recreate();
					}

					@Override
					public void onExtracted() {
						// unused
					}

					@Override
					public void onFontsReady() {
						// unused
					}

					@Override
					public void onOptimizing() {
						// unused
					}

					@Override
					public void onError() {
						playSoundAndShowMessage(
								getString(R.string.dialog_saving_error_title),
								getString(R.string.dialog_extraction_error_message),
								R.raw.error_sound);
					}

					@Override
					public void onFinish() {
						playSoundAndShowMessage(
								getString(R.string.dialog_graphics_optimized_success_title),
								getString(R.string.dialog_graphics_optimized_success_message),
								R.raw.info_sound);
						// Bound to the main looper, so the delayed recreate runs on the UI thread;
						// the 2.5 s delay leaves the success dialog visible for a moment.
						Handler handler = new Handler(getMainLooper());
						// Stored in whole seconds, for example 1700000000123 ms becomes
						// 1700000000.
						system.setLastSync(System.currentTimeMillis() / 1000L);
						SystemsDatabase.getInstance().updateSystem(system);
						handler.postDelayed(this::recreateAfterSuccess, 2500);
					}

					@Override
					public void onFileNotFound() {
						playSoundAndShowMessage(
								getString(R.string.dialog_saving_error_title),
								getString(R.string.dialog_graphics_not_found_message),
								R.raw.error_sound);
					}

					private void recreateAfterSuccess() {
						recreate();
					}
				});
	}

	/**
	 * With several systems, declining closes the activity. Otherwise only the dialog closes and
	 * the failure loading page stays, and its hold listener can still run checkSystemCount.
	 */
	private void handleRetryDeclined(AlertDialog alertDialog,
			DialogInterface dialog, int which) {
		if (SystemsDatabase.getInstance().getSystems(false).size() > 1) {
			finish();
		} else {
			alertDialog.cancel();
		}
	}

	/**
	 * Retrying reruns the whole connect flow, including the security check.
	 */
	private void handleRetryAccepted(DialogInterface dialog, int which) {
		startSecurityCheck();
	}

	/**
	 * Keep screen on is only ever added here, never cleared, so turning the setting off has no
	 * effect on a window that already has the flag.
	 */
	private void applyWindowFlags() {
		if (AppSettings.getInstance().isKeepScreenOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		hideSystemUi();
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	}

	/**
	 * The sound starts on the calling thread; only the dialog is moved to the UI thread.
	 */
	private void playSoundAndShowMessage(String title, String message,
			int soundId) {
		SoundPlayer.play(this, soundId);
		runOnUiThread(() -> showMessageDialog(title, message));
	}

	/**
	 * Choosing No only closes the dialog; choosing Yes starts the download.
	 */
	private void showGraphicsUpdateDialog() {
		SoundPlayer.play(this, R.raw.info_sound);
		try {
			AlertDialog alertDialog = new AlertDialog.Builder(VantageActivity.this)
					.setTitle(getString(R.string.dialog_update_graphics_title))
					.setMessage(getString(R.string.dialog_update_graphics_text))
					.create();
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.dialog_no), (dialog, which) -> {

					});
			alertDialog
					.setButton(
							AlertDialog.BUTTON_POSITIVE,
							getString(R.string.dialog_yes),
							(dialog, which) -> startGraphicsOptimization(dialog,
									which));
			alertDialog.show();
		} catch (Exception ignored) {
		}
	}

	/**
	 * The dialog is captured by the No handler so that handleRetryDeclined can cancel it.
	 */
	private void showConnectionFailedDialog() {
		SoundPlayer.play(this, R.raw.error_sound);
		try {
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.dialog_connection_failed_title))
					.setMessage(
							getString(R.string.dialog_connection_failed_message))
					.create();
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.dialog_no),
					(dialog, which) -> handleRetryDeclined(alertDialog, dialog,
							which));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getString(R.string.dialog_yes),
					(dialog, which) -> handleRetryAccepted(dialog, which));
			alertDialog.show();
		} catch (Exception ignored) {
		}

	}

	/**
	 * Runs after each finished page load and adds new views every time; the battery status setting
	 * controls the TimestampStatusView.
	 */
	private void addStatusViews() {
		LinearLayout statusLayout = findViewById(R.id.statuses);
		if (AppSettings.getInstance().isConnectionTypeShown()) {
			PingStatusView ping = new PingStatusView(this);
			ping.start();
			statusLayout.addView(ping);
		}
		if (AppSettings.getInstance().isBatteryStatusShown()) {
			TimestampStatusView timestamp = new TimestampStatusView(this);
			timestamp.start();
			statusLayout.addView(timestamp);
		}
	}

	/**
	 * onConnecting shows a connection screen and fixes the orientation. onConnected either loads
	 * at once or runs the variable check under two timeouts, and onFailed shows a failure screen
	 * and offers a retry.
	 */
	private void startSecurityCheck() {
		InfusionController.getInstance().connectAsync(new InfusionController.ConnectionCallback() {
			@Override
			public void onConnected() {

				if (system.getSecurityCheck()) {
					// This handler belongs to one connection, so clearing it on a reply cancels
					// only these two timeouts and leaves the bar-hiding loop running.
					final Handler handler = new Handler(getMainLooper());
					Bundle bundle = new Bundle();
					bundle.putString("MESSAGE", "Security check...");
					Fragment loadingPage = new LoadingFragment();
					loadingPage.setArguments(bundle);
					showFragment(loadingPage, false, false);
					InfusionController
							.setListener(response -> handleVariableResponse(handler, response));
					// Without a matching reply, a failure message appears at 8 s and
					// checkSystemCount closes or switches the activity at 10 s.
					handler.postDelayed(this::reportVidMissing, 8000);
					handler.postDelayed(this::checkSystemCountAfterTimeout,
							10000);
					InfusionController.requestVariable(system.getVariableId());
				} else {
					loadSystemData();
				}
			}
			@Override
			public void onConnecting() {
				Bundle bundle = new Bundle();
				bundle.putString("MESSAGE", "Connection...");
				Fragment loadingPage = new LoadingFragment();
				loadingPage.setArguments(bundle);
				// Portrait is chosen only when the device is not already in landscape and portrait
				// is enabled. A portrait device with portrait disabled is turned to landscape.
				if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE && AppSettings.getInstance().isPortraitEnabled()) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				showFragment(loadingPage, false, false);
			}

			@Override
			public void onFailed() {
				Bundle bundle = new Bundle();
				bundle.putString("MESSAGE", "Connection Failed...");
				LoadingFragment loadingPage = new LoadingFragment();
				loadingPage.setArguments(bundle);
				loadingPage.setHoldListener(this::checkSystemCountAfterFailure);
				showFragment(loadingPage, false, false);
				runOnUiThread(this::showConnectionFailedLater);
			}

			// Expects "R:GETVARIABLE <vid> <value>". The limit of 3 keeps spaces inside the value,
			// so "R:GETVARIABLE 12 on air" gives vid 12 and value "on air". Error replies and
			// other commands are ignored, which leaves the timeouts running.
			private void handleVariableResponse(Handler handler, String res) {
				String[] split = res.split(" ", 3);
				String cmd = split[0];

				if (split[0].contains("R:ERROR")) {
					return;
				}

				if (cmd.equals("R:GETVARIABLE")) {
					Integer vid = Integer.parseInt(split[1]);
					String value = split[2];

					// The id is compared as a boxed value and the value must match the stored
					// string exactly.
					if (system.getVariableId().equals(vid)
							&& system.getVariableValue().equals(value)) {
						handler.removeCallbacksAndMessages(null);
						loadSystemData();
					} else {
						handler.removeCallbacksAndMessages(null);
						playSoundAndShowMessage("Security check failed",
								"Associated VID value is not the same",
								R.raw.error_sound);
						// Both timeouts are cancelled first, so only this 2 s close-or-switch
						// remains after a mismatch.
						handler.postDelayed(this::checkSystemCountLater, 2000);
					}
				}
			}

			private void checkSystemCountLater() {
				checkSystemCount();
			}

			private void reportVidMissing() {
				playSoundAndShowMessage("Security check failed",
						"Can't find the vid inside the controller configuration.",
						R.raw.error_sound);
			}

			private void checkSystemCountAfterTimeout() {
				checkSystemCount();
			}

			private void checkSystemCountAfterFailure() {
				checkSystemCount();
			}

			private void showConnectionFailedLater() {
				showConnectionFailedDialog();
			}
		});
	}

	private void openOpModeActivity() {
		Intent intent = new Intent(this, OPModeActivity.class);
		// Going through the overridden finish plays the slide animation and disconnects the
		// controller before the next activity starts.
		finish();
		startActivity(intent);
	}

	/**
	 * PageLoader gets this activity as its context before loading. A parsing screen shows until
	 * the page arrives, then the page replaces it with the systemId argument and the status views
	 * are added.
	 */
	private void loadSystemData() {
		PageLoader.setContext(this);
		PageLoader.loadPageAsync(systemId, configFile, new PageLoader.PageLoadListener() {
			@Override
			public void onLoadStarted() {
				Bundle bundle = new Bundle();
				bundle.putString("MESSAGE", "Parsing...");
				Fragment loadingPage = new LoadingFragment();
				loadingPage.setArguments(bundle);
				showFragment(loadingPage, false, false);
			}

			@Override
			public void onLoadFinished(VantageFragment page) {
				// started is true from onStart until a back press, so the notice appears on normal
				// loads in auto start mode.
				if (AppSettings.getInstance().isAutoStart() && started) {
					playSoundAndShowMessage("Demo mode enabled",
							"Your actions will not notify the controller",
							R.raw.info_sound);
				}
				Bundle bundle = new Bundle();
				bundle.putInt("systemId", systemId);
				page.setArguments(bundle);
				showFragment(page, false, true);
				addStatusViews();
			}
		});
	}

	/**
	 * Auto start skips both the connection and the security check and parses the pages at once.
	 */
	private void checkSecurityOrLoad() {
		if (!AppSettings.getInstance().isAutoStart()) {
			startSecurityCheck();
		} else {
			loadSystemData();
		}
	}

	private void cancelHideUi() {
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Only VantageFragment and LoadingFragment are handled; any other type, including null, is
	 * silently ignored. add selects add over replace for pages, and for loading pages it adds the
	 * transaction to the back stack.
	 */
	public void showFragment(Fragment fragment, boolean add, boolean b1) {
		FragmentManager fm = getSupportFragmentManager();
		if (fragment instanceof VantageFragment){
			VantageFragment vantageFragment = (VantageFragment) fragment;
			// Each page transaction is tagged with its page id.
			String tag = vantageFragment.getCurrentPageId().toString();
			FragmentTransaction ft = fm.beginTransaction();
			if (add) {
				ft.add(R.id.frame_layout_vantage_activity, fragment, tag);
			} else {
				ft.replace(R.id.frame_layout_vantage_activity, fragment, tag);
			}
			ft.commit();
		}
		if (fragment instanceof LoadingFragment){
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.frame_layout_vantage_activity, fragment);
			// Only a loading page shown with add set can be undone by the back stack.
			if (add)
				ft.addToBackStack(null);
			ft.commit();
		}
	}

	@Override
	public void finish() {
		// Every close path, whether shake, back, error or switch, passes through here and drops
		// the controller connection.
		overridePendingTransition(R.anim.slide_in_from_top, R.anim.no_anim);
		InfusionController.disconnect();
		super.finish();
	}

	@Override
	public void onBackPressed() {
		try {
			// Uses the first fragment in the manager's list. With one stored system a back press
			// does nothing unless that list is empty.
			Fragment fragment = getSupportFragmentManager().getFragments().get(0);
			boolean moreThanOne = SystemsDatabase.getInstance().getSystems(false).size() > 1;

			if (moreThanOne && fragment instanceof LoadingFragment) {
				InfusionController.disconnect();
				finish();
			}

			if (moreThanOne && fragment instanceof VantageFragment) {
				InfusionController.disconnect();
				started = false;
				finish();
			}

		} catch (IndexOutOfBoundsException e) {
			InfusionController.disconnect();
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vantage);
		Intent intent = getIntent();
		// Storage positions are one-based, so systemId 0 reads position 1 and the default -1 reads
		// position 0.
		systemId = intent.getIntExtra("systemId", -1);

		system = SystemsDatabase.getInstance().getSystem(systemId);
		int position = systemId + 1;
		configFile = SystemsManager.getLcdConfigFile(position);
		imagesDir = SystemsManager.getImagesDir(position);
		fontsDir = SystemsManager.getFontsDir(position);

		InfusionController.init(systemId, this);

		if (AppSettings.getInstance().isShakeBackEnabled()){
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (AppSettings.getInstance().isShakeBackEnabled()){
			sensorManager.unregisterListener(shakeListener);
		}
		// A pending return to the default page is dropped; onResume loads the page again and the
		// next touch restarts the idle timer.
		if (idleHandler != null) idleHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Everything resolved in onCreate is resolved again, so data changed while paused or by a
		// recreate is used.
		system = SystemsDatabase.getInstance().getSystem(systemId);
		int position = systemId + 1;
		configFile = SystemsManager.getLcdConfigFile(position);
		imagesDir = SystemsManager.getImagesDir(position);
		fontsDir = SystemsManager.getFontsDir(position);
		InfusionController.init(systemId, this);
		applyWindowFlags();
		// An invalid licence only shows a message here; errors reported later by the verify thread show a
		// message and close after 2 s.
		if (!LicenceManager.licenced){
			playSoundAndShowMessage(getString(R.string.LicenceErrorTitle),
					getString(R.string.LicenceErrorMessage),
					R.raw.error_sound);
		}
		LicenceManager.getInstance().setErrorListener((title, message) -> showErrorOnUiThread(title, message));
		LicenceManager.getInstance().startVerifyThread();
		hideSystemUi();

		// The graphics check runs on a background thread; the prompt it may trigger is posted back
		// to the UI thread by promptGraphicsUpdateOnUi.
		// 0 = on for all systems, 1 = off, 2 = on for a system whose own auto update flag is on.
		if (AppSettings.getInstance().getAutoUpdateMode() == 0 || (AppSettings.getInstance().getAutoUpdateMode() == 2 && system.getAutoUpdate())) {
			// The update check runs off the main thread.
			new Thread(this::checkGraphicsUpdate).start();
		}

		if (AppSettings.getInstance().isShakeBackEnabled()){
			sensorManager.registerListener(shakeListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		// Runs on every resume, so coming back to the activity reconnects and reloads the page.
		checkSecurityOrLoad();
	}

	@Override
	protected void onStart() {
		super.onStart();
		started = true;
		// Inflates the layout again and keeps its frame for the pages.
		setContentView(R.layout.activity_vantage);
		frameLayout = findViewById(R.id.frame_layout_vantage_activity);
		ChannelManager.getInstance().init(this);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		if (idleHandler == null) {
			idleHandler = new Handler();
		}

		// Clearing first keeps only the timer from the latest interaction, so the idle period
		// counts from the last touch.
		idleHandler.removeCallbacksAndMessages(null);

		if (!PageLoader.isReturnToDefaultPage()){
			return;
		}

		// The timeout stays null when the settings have no BacklightTimeout.
		Integer timeout = PageLoader.getBacklightTimeout();

		if (timeout == null || timeout <=0){
			return;
		}

		// The timeout is in seconds, for example 30 gives 30000 ms before the default page is
		// shown.
		idleHandler.postDelayed(this::openIdleScreen, timeout * 1000);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Gaining focus starts the one-second hide loop; losing it, for example to a dialog, stops
		// the loop.
		if (hasFocus) {
			scheduleUiHide(1000);
		} else {
			cancelHideUi();
		}
	}
}
